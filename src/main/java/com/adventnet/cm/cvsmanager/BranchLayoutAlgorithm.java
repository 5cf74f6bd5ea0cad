package com.adventnet.cm.cvsmanager;

import org.jgraph.layout.SugiyamaLayoutAlgorithm;

public class BranchLayoutAlgorithm extends SugiyamaLayoutAlgorithm {
    /**
     * Creates a new BranchLayoutAlgorithm object with a horizontal layout.
     */
    public BranchLayoutAlgorithm() {
	super();
	this.setVertical();
    }
    
    /**
     * Sets vertical to false, so the layout is horizontal.
     */
    public void setVertical() {
	vertical = false;
    }
}
