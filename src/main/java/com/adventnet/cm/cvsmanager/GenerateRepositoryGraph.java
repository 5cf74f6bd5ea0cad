/*
 * Reads a properties file in which each entry links a key name to a value name. It builds a JGraph
 * with one vertex per distinct name and one arrowed edge from each value's vertex to its key's
 * vertex, lays the graph out with BranchLayoutAlgorithm and saves it as a PNG. main then passes
 * the painted graph, the image, and the names never used as a key to generateImageMap, which
 * writes an img tag with an HTML image map. getAreaTagFromGraphVertices turns each vertex's
 * laid-out bounds into one area tag through setAreaTag, and leaves out the link for those names.
 */
package com.adventnet.cm.cvsmanager;

import com.sun.jimi.core.Jimi;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexView;

public class GenerateRepositoryGraph
{
	/**
	 * Every vertex gets exactly one port as its first child, which main reaches through
	 * getChildAt(0) when it connects edges; the bounds give each box its 180 by 40 size.
	 */
	public DefaultGraphCell createVertex( String name)
	{
		DefaultGraphCell cell = new DefaultGraphCell();
		cell.setUserObject( name );
		cell.add( new DefaultPort() );
		GraphConstants.setBounds( cell.getAttributes(), new Rectangle( 10, 20, 180, 40) );
		GraphConstants.setBorderColor( cell.getAttributes(), new Color( 0xE8, 0x63, 0x85));
		return cell;
	}

	public static void main (String args[]) throws Exception
	{
		// The four arguments are, in order, the properties file, the PNG path, the HTML map path
		// and the repository name used in the links; fewer than four throws
		// ArrayIndexOutOfBoundsException.
		String propfile = args[0];
		String imagefile = args[1];
		String maphtmlfile = args[2];
		String repname = args[3];
		Properties prop = new Properties();
		File file =new File(propfile);
		BufferedInputStream buf = new BufferedInputStream( new FileInputStream(file) );
		// An empty file is not loaded, so no properties are read and the graph has no vertices or
		// edges.
		if( buf.available() > 0 ) 
		{
			prop.load(buf);
		}
		buf.close();
		GenerateRepositoryGraph generator=new GenerateRepositoryGraph();
    	JGraph jgraph;
    	DefaultGraphModel defaultgraphmodel;
    	ConnectionSet cs;
		jgraph=new JGraph();
		defaultgraphmodel=new DefaultGraphModel();
		cs=new ConnectionSet();
     	// list gathers vertices and edges for a single insert, map finds the vertex for a name,
     	// and vec records each distinct name once.
     	List list = new ArrayList();
     	Map map=new HashMap();
		Vector vec=new Vector();
		Enumeration en= prop.keys();
		while( en.hasMoreElements() )
		{
			String str=(String)en.nextElement();
			// Keys and values are both checked against map, so a name that is the key of one entry
			// and the value of another still yields one vertex.
			if( !map.containsKey( str) )
			{
				DefaultGraphCell defaultgraphcell=generator.createVertex( str  );
				map.put( str  , defaultgraphcell );
				list.add(defaultgraphcell );
				vec.add(str);
			}
			String value1 = (String )prop.get(str);
			if( !map.containsKey( value1) )
			{
				DefaultGraphCell defaultgraphcell=generator.createVertex(value1);
				map.put( value1  ,defaultgraphcell);				
				list.add(defaultgraphcell );
				vec.add(value1);
			}
		}
		// This second pass runs only after every vertex exists, since an entry's value may be a
		// name first met as a key later in the enumeration.
		Enumeration enu = prop.keys();
		while( enu.hasMoreElements() ) 
		{
			String key = (String)enu.nextElement();
			String value =(String)prop.get(key);
			DefaultGraphCell defaultgraphcell1=(DefaultGraphCell)map.get(value);
			DefaultGraphCell defaultgraphcell2=(DefaultGraphCell)map.get( key);
			DefaultEdge defaultedge=new DefaultEdge();
			// The edge runs from the value's port to the key's port, and the arrow at its line end
			// points at the key; entries B1=MAIN and B2=B1 give MAIN to B1 and B1 to B2.
			cs.connect(defaultedge,defaultgraphcell1.getChildAt(0),defaultgraphcell2.getChildAt(0));
			// Removing each key leaves in vec only names never used as a key; in the example above
			// that is MAIN alone.
			if( vec.contains(key) )
			{
				vec.remove(key);
			}
			GraphConstants.setLineEnd(defaultedge.getAttributes(), GraphConstants.ARROW_CLASSIC);
			list.add(defaultedge);						
		}
        // All cells and edges go into the model in one insert, with cs supplying the connections,
        // and the model is set on jgraph before the layout runs over its roots.
        defaultgraphmodel.insert(list.toArray(), null, cs, null, null);
        jgraph.setModel(defaultgraphmodel);
        BranchLayoutAlgorithm layout = new BranchLayoutAlgorithm();
        layout.setSpacing(new Point(200, 60));
        layout.run(jgraph,jgraph.getRoots());
		// The image takes the graph's preferred size after layout, and the component is given that
		// same size before painting so the whole graph fits on the image.
		int w = jgraph.getPreferredSize().width;
		int h = jgraph.getPreferredSize().height;         
		System.out.println( " Width = " + w + "  :: Height == " + h );
 		jgraph.setSize( w, h ); 		
		jgraph.setBackground( new Color( 0xFC , 0xFF , 0xF5 ) );
		System.out.println( "GRAPH SIZE :::" + jgraph.getSize() );
		BufferedImage image = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB);
		jgraph.paint(image.getGraphics() );
		FileOutputStream fileout = new FileOutputStream( new File ( imagefile ) );
		BufferedOutputStream bufout=new BufferedOutputStream( fileout );
		Jimi.putImage("image/png", image, bufout);
		bufout.flush();
		bufout.close();
		fileout.flush();
		fileout.close();
		// The same imagefile string serves as the file just written and as the img src in the
		// page.
		generator.generateImageMap(jgraph,image,imagefile,maphtmlfile,repname,vec );
	}	
	
	/**
	 * Builds the img element with the image's pixel width and height and usemap #theMap, then the
	 * map with one area per vertex; getBytes() writes it in the platform's default charset.
	 */
	public void generateImageMap( JGraph jgraph , BufferedImage image , String imagefile,String maphtmlfile , String repname , Vector vec ) 
									   throws Exception
	{
		String str ="<img ";
		str = str + "src = \"" + imagefile + "\" ";
		str = str + "width = \"" + image.getWidth() + "\" ";
		str = str + "height = \"" + image.getHeight() + "\" " ;
		str = str + "border = \"0" + "\"" + " " + "ismap usemap = \"#theMap\">\n" ;
		str = str + "<map name = \"theMap\">\n" ;
		str = str + getAreaTagFromGraphVertices( jgraph, repname , vec );
		str = str + "</map>\n" ;
		FileOutputStream out = new FileOutputStream( new File(maphtmlfile) );
		out.write( str.getBytes() );
		out.flush();
		out.close();
	}
	
	public String getAreaTagFromGraphVertices( JGraph jgraph , String repname , Vector vec )
	{
		String str = "";
		jgraph.getCellBounds( jgraph.getRoots() );
		Object objVertices[] = null;
		CellView cellView[] = null;
		objVertices = jgraph.getRoots() ;
		if( objVertices != null )
		{
			cellView = new CellView[objVertices.length];
            for( int iloop = 0; iloop < objVertices.length; iloop++ )
			{
				cellView[iloop] = jgraph.getGraphLayoutCache().getMapping( objVertices[iloop], false );
			}
		}
		for(int i = 0; i < cellView.length ; ++i)
        {
            // Only vertex views produce an area; the edge views among the roots are skipped.
            if(cellView[i] instanceof VertexView)
            {
				DefaultGraphCell dgc =(DefaultGraphCell) cellView[i].getCell();
				String branchname = (String)dgc.getUserObject();
                Rectangle2D vertexBounds = cellView[i].getBounds();
                String coords = "";
                // Left and top are cut to int, but right and bottom stay doubles, so bounds of x
                // 10.7, y 20, width 180 and height 40 give coords "10, 20, 190.0, 60.0".
                int x1 = (int)( vertexBounds.getX() ) ;
				int y1 = (int)( vertexBounds.getY() ) ;
				double x2 = x1 + vertexBounds.getWidth();
                double y2 = y1 + vertexBounds.getHeight();
				coords = coords + x1 + ", " + y1 + ", " + x2 +  ", " + y2 ;				
                String shape = "rect";
                // Both the repository and branch names are URL-encoded for the branchsummary.php
                // query string.
                String href =  "branchsummary.php?repname=" + Utilities.encodeURL( repname ) + "&branchname=" + Utilities.encodeURL( branchname );
				boolean address = true;
				// Names still in vec, those never used as a key, get an area with no href.
				if( vec.contains(branchname) )
				{
					address = false;
				}
                str = str +  setAreaTag( shape , coords , href , branchname , address ) ;
            }
        }
		return str;
	}
	public String setAreaTag( String shape , String coords , String href , String name , boolean address )
	{
    	// name and alt carry the HTML-escaped name. The tooltip argument first has backslashes
    	// doubled and single quotes escaped for the quoted JavaScript string, then is HTML-escaped
    	// because it sits inside a double-quoted attribute.
    	String str = "<area ";
		str = str + "shape = \"" + shape + "\" ";
		str = str + "coords = \"" + coords + "\" ";
		if( address )
		{
		str = str + "href = \"" + href + "\" ";
		}
		str = str + "name = \"" + Utilities.escapeHtml( name ) + "\" ";
		str = str + "onMouseOver= \"showtip(this,event,'" + Utilities.escapeHtml( name.replace( "\\", "\\\\" ).replace( "'", "\\'" ) ) + "')\" ";
		str = str + "onMouseOut= \"hidetip()\" ";
		str = str + "alt = \"" + Utilities.escapeHtml( name ) + "\">\n";
		return str;
	}
}
