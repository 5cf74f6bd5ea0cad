/*
 * Gives the program named java.util.logging loggers, each writing to its own rotating files in a
 * "logs" directory under the working directory. getCvsLogger is the entry point: on first use it
 * builds the single manager, which fills the shared default property table, builds the session
 * header and creates the directory. It then caches one configured logger per name in a static
 * table. Each new logger gets a FileHandler with a CvsLogFormatter, stops passing records to
 * parent handlers, and takes its level from the property table.
 */
package com.adventnet.cm.cvsmanager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class CvsLogManager extends LogManager {
    private boolean loggerEnabled = true;
    private String fs = File.separator;
    private StringBuffer headerInfo;
    private String logDirPath;
    /**
     * Set only when the constructor finishes; getCvsLogger checks it to decide whether to build
     * the manager.
     */
    private static boolean instantiated = false;

    public static CvsLogManager cvslogmanager;

    /**
     * The property table must exist before any logger is configured, and the header before any
     * record is formatted, since each formatter reads headerInfo.
     */
    private CvsLogManager() {
    	initializeLoggerData();
        loggerHash = new Hashtable();
        prepareHeaderInformation();
        init();
        instantiated = true;
    }

    private static Hashtable loggerHash;

    /**
     * Defaults for every logger created later; setLoggerProperties reads it and may replace it.
     */
    private static Hashtable loggerPropertyHash;

    private void initializeLoggerData() {
        loggerPropertyHash = new Hashtable();
        loggerPropertyHash.put("append", "false");
        // Bytes per file before rotation; with ten files a logger keeps at most about ten million
        // bytes.
        loggerPropertyHash.put("max-limit", "1000000");
        loggerPropertyHash.put("file-pattern", "[%T] [%D] [%N] [%L] [%Th] : %M");
        loggerPropertyHash.put("file-count", "10");
        loggerPropertyHash.put("level", "FINE");
    }

    private void init() {
        try {
            createLogDirectory();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the singleton lazily; if construction throws, the trace is printed and null is
     * returned.
     */
    public static CvsLogManager getInstance() {
        if (cvslogmanager == null) {
            try {
                cvslogmanager = new CvsLogManager();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return cvslogmanager;
    }

    private void prepareHeaderInformation() {
        headerInfo = new StringBuffer();
        // Printed once at the top of a formatter's output, recording when the manager was built
        // and the user, OS and JDK.
        headerInfo.append("\n**** Messages on " + new java.util.Date() + "***\n");
        headerInfo.append("User Name        : " + System.getProperty("user.name") + "\n");
        headerInfo.append("Operating System : " + System.getProperty("os.name") + "\n");
        headerInfo.append("JDK Version      : " + System.getProperty("java.runtime.version") + "\n");
        headerInfo.append(
                "********************************************************************************"
                        + "\n");
    }

    private void createLogDirectory() {
        try {
            File file = new File("logs");
            if (!file.exists()) {
                file.mkdirs();
            }
            logDirPath = file.getAbsolutePath() + fs;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the cached logger if present; otherwise configures one and registers it with this
     * manager, leaving caching to getCvsLogger.
     */
    private Logger createLogger(String loggerName) {
        Logger logger = null;
        logger = (Logger) loggerHash.get(loggerName);
        if (logger == null) {
            Logger newlogger = Logger.getLogger(loggerName);
            setLoggerProperties(newlogger, null);
            addLogger(newlogger);
            return newlogger;
        }
        return logger;
    }

    private void setLoggerProperties(Logger logger, Hashtable loggerprophash) {
        String name = logger.getName();
        // FileHandler replaces %g with the rotation generation, so a logger named "ui" writes
        // ui_log0.txt, ui_log1.txt and so on.
        String fileName = name + "_log%g.txt";
        int logSizeLimit = 10000;
        int logFileCount = 10;
        boolean append = false;
        String level = "FINE";
        String pattern = "[%T] [%D] [%N] [%L] [%Th] : %M";
        // A table passed in replaces the shared defaults for all later loggers, not only this one.
        if (loggerprophash != null) {
            loggerPropertyHash = loggerprophash;
        }
        // After construction this table is always set, so it overrides the local defaults; a
        // missing or non-numeric entry throws here, outside the try below.
        if (loggerPropertyHash != null) {
            String logSizestr = (String) loggerPropertyHash.get("max-limit");
            logSizeLimit = Integer.parseInt(logSizestr.trim());
            String logFileNroStr = (String) loggerPropertyHash.get("file-count");
            logFileCount = Integer.parseInt(logFileNroStr.trim());
          
            String appendStr = (String) loggerPropertyHash.get("append");
            // Any text other than "true", in any case, gives false, so existing files are
            // overwritten.
            append = new Boolean(appendStr.trim()).booleanValue();
            level = (String) loggerPropertyHash.get("level");
            pattern = (String) loggerPropertyHash.get("file-pattern");          

        }
        try {
            FileHandler fh = new FileHandler(
                    logDirPath + fileName,
                    logSizeLimit, logFileCount, append);
            CvsLogFormatter cvsLogFormatter = new CvsLogFormatter(this);
            cvsLogFormatter.setPattern(pattern);
            fh.setFormatter(cvsLogFormatter);
            // Records go only to the file; if the handler cannot be created, these steps are
            // skipped and the logger keeps its default level and parents.
            logger.setUseParentHandlers(false);
            logger.addHandler(fh);            
            logger.setLevel(getLevel(level));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
    } 
    
    /**
     * Matches names case-insensitively; any other name, such as FINER or OFF, yields ALL, and a
     * null name throws.
     */
    private Level getLevel(String levelStr) {
		if (levelStr.equalsIgnoreCase("SEVERE")) {
			return Level.SEVERE;
		} 
		else if (levelStr.equalsIgnoreCase("WARNING")) {
			return Level.WARNING;
		} 
		else if (levelStr.equalsIgnoreCase("INFO")) {
			return Level.INFO;
		} 
		else if (levelStr.equalsIgnoreCase("CONFIG")) {
			return Level.CONFIG;
		} 
		else if (levelStr.equalsIgnoreCase("FINE")) {
			return Level.FINE;
		} 
		else {
			return Level.ALL;
		}
    }    

    public static Logger getCvsLogger(String loggerName) {
        Logger logger;
        if (!instantiated) {
            getInstance();
        }
        logger = (Logger) loggerHash.get(loggerName);
        if (logger == null) {
            // On a miss the new logger is cached, so later calls with the same name share one
            // handler.
            logger = cvslogmanager.createLogger(loggerName);
            loggerHash.put(loggerName, logger);
        }
        return logger;
    }

    /**
     * CvsLog formatter for logging
     *
     */
    static class CvsLogFormatter extends Formatter {
        String pattern;
        /**
         * Held per formatter, so the header is written once for its handler, into the first file
         * only, not into each rotated file.
         */
        boolean headerInfoAdded;

        /**
         * logmanager
         */
        private final CvsLogManager logManager;

        CvsLogFormatter(CvsLogManager logManager) {
            this.logManager = logManager;
            pattern = "[%T] [%D] [%N] [%L] [%Th] : %M";
            headerInfoAdded = false;
        }

        public void setPattern(String str) {
            pattern = str;
        }

        public String getPattern() {
            return pattern;
        }

        public String format(LogRecord logRecord) {
            StringBuffer buff = new StringBuffer();
            if (!headerInfoAdded) {
                buff.append(logManager.headerInfo);
                headerInfoAdded = true;
            }

            String logMessage = logRecord.getMessage();
            // Each entry is a new line with the timestamp in this format, "[ name ]", "[ LEVEL ]"
            // and the raw message, joined by two spaces; message parameters are not substituted.
            SimpleDateFormat idf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss:SSS");
            String tabSpace = "  ";
            String str =  idf.format(new java.util.Date(logRecord.getMillis()));
            buff.append("\n");
            buff.append(str);
            buff.append(tabSpace);
            buff.append("[ " + logRecord.getLoggerName() + " ]");
            buff.append(tabSpace);
            buff.append("[ " + logRecord.getLevel() + " ]");
            buff.append(tabSpace);
            buff.append(logMessage + "\n");
            // Only SEVERE records show their exception, and only its toString, not its stack
            // trace.
            if (logRecord.getLevel() == Level.SEVERE) {
                Throwable thrown = logRecord.getThrown();
                if (thrown != null) {
                    buff.append(thrown + "\n");
                }
            }            
            return buff.toString();
        }
    }// END CvsLogFormatter

} //END CvsLogManager
