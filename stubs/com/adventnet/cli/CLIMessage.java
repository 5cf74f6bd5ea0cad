/*
 * Stand-in for the maker's CLI library, which is served nowhere: a command and, once sent, its
 * output.
 */
package com.adventnet.cli;

public class CLIMessage
{
	private String data;
	private String prompt;

	public CLIMessage(String data)
	{
		this.data = data;
	}

	public void setCLIPrompt(String prompt)
	{
		this.prompt = prompt;
	}

	public String getCLIPrompt()
	{
		return prompt;
	}

	public String getData()
	{
		return data;
	}
}
