/*
 * Draws application icons on a coloured panel and handles clicking, dragging, double-click
 * launching and a right-click launch menu for them. Icon positions and flags live on the
 * MApplication entries from desktop.getApplicationList(), which the painting, hit-testing, layout
 * and mouse methods all read or change. nSelectedAppIcon holds the index picked on press and is
 * reset to -1 on release. Title lines are wrapped and their bounding box cached on the application
 * the first time it is painted, and getIconAt tests that cached box. Popup controls send string
 * action commands back to actionPerformed, which parses them to launch or change settings.
 */
package cseo.jodaf.client.desktop.view;

import cseo.jodaf.client.desktop.Desktop;
import cseo.jodaf.client.desktop.model.MApplication;
import cseo.jodaf.client.desktop.model.MApplicationList;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;

public class VDesktop extends JPanel implements ActionListener, MouseListener, MouseMotionListener {
	Desktop				desktop;		/** Ref back to our Desktop */	
	/**
	 * Index into the application list of the icon under the last press or click, or -1 when there
	 * is none.
	 */
	int					nSelectedAppIcon;
	/**
	 * Distance from the picked icon's top-left corner to the press point, kept so a drag moves the
	 * icon without it jumping to the cursor.
	 */
	Point 				ptOffset;
	boolean				bDragging;
	/**
	 * Remembers a popup trigger seen on press, since platforms report the trigger on either press
	 * or release.
	 */
	boolean				popupTrigger;
	
	Color				selected = new Color( 235,218,180 );
	
	JPopupMenu			popupLaunchOptions;
	Font				font;	

public VDesktop ( Desktop desktop )
{
	super();
	this.desktop = desktop;
	ptOffset = new Point();

	setBackground( new Color(130,152,189) );

	this.addMouseListener ( this );
	this.addMouseMotionListener ( this );
	this.addComponentListener ( new ResizeListener () );
	nSelectedAppIcon = -1;
	repaint ();
}

/**
 * Re-lays out the icons only when the panel becomes smaller than the estimated right or bottom
 * edge of the furthest icon.
 */
public class ResizeListener implements ComponentListener 
{
	public void componentResized ( ComponentEvent ev )
	{
		int width  = ev.getComponent().getWidth();
		int height = ev.getComponent().getHeight();
		
		int maxXPosition = getIconMaxXPosition ();
		int maxYPosition = getIconMaxYPosition ();
		// -1 means there is no application list yet, so there is nothing to check.
		if ( maxXPosition == -1 || maxYPosition == -1 ) return;
		
		if ( maxXPosition > width || maxYPosition > height )
		{
			organizeIcons ();
		}
	}
	public void componentMoved ( ComponentEvent ev ){}
	public void componentShown ( ComponentEvent ev ){}
	public void componentHidden ( ComponentEvent ev ){}
}

/**
 * Returns the largest x_pos of any shown icon plus 80 as its right edge; with no shown icons it
 * returns 80, and -1 when there is no list.
 */
private int getIconMaxXPosition ()
{
	int xHighwater = 0;
	
	MApplicationList list = desktop.getApplicationList ();
	if ( list == null ) return -1;
	
	for ( int i = 0; i < list.getApplicationCount(); i++ )
	{
		MApplication app = list.getApplication(i);
		if ( app.on_desktop && app.x_pos > xHighwater )
		{
			xHighwater = app.x_pos;
		}
		
	}
	return xHighwater+80;
}
/**
 * Same as the x version, using y_pos plus 100 as the bottom edge.
 */
private int getIconMaxYPosition ()
{
	int yHighwater = 0;
	
	MApplicationList list = desktop.getApplicationList ();
	if ( list == null ) return -1;
	
	for ( int i = 0; i < list.getApplicationCount(); i++ )
	{
		MApplication app = list.getApplication(i);
		if ( app.on_desktop && app.y_pos > yHighwater )
		{
			yHighwater = app.y_pos;
		}
		
	}
	return yHighwater+100;
}

/**
 * Clears on_desktop on every application first, then places the previously shown ones in order.
 * Because getNextIconPosition only counts applications flagged on_desktop, each placed icon marks
 * its cell as taken before the next is placed, packing them from the top-left.
 */
public void organizeIcons ()
{
	MApplicationList list = desktop.getApplicationList ();
	Vector vApplicationsOnDesktop = new Vector ();
	for ( int i = 0; i < list.getApplicationCount(); i++ )
	{
		MApplication app = list.getApplication(i);
		if ( app.on_desktop )
		{
			vApplicationsOnDesktop.add ( app );
		}
		app.on_desktop = false;
	}
	for ( int i = 0; i < vApplicationsOnDesktop.size(); i++ )
	{
		MApplication app = (MApplication ) vApplicationsOnDesktop.get(i);
		Point pt = getNextIconPosition ();
		app.x_pos = pt.x;
		app.y_pos = pt.y;
		app.on_desktop = true;
	}
	repaint ();
}

/**
 * Finds the first free grid cell, scanning columns left to right and each column top to bottom,
 * with cells 100 wide by 80 high starting at (40,25). Each shown icon marks the cell its position
 * rounds into: an icon at (145,110) gives column (145+50-40)/100=1 and row (110+40-25)/80=1. The
 * grid has 100 extra columns beyond the panel width so a full visible area spills to the right.
 * With no free cell, or a panel under 80 high, it returns (10,10).
 */
public Point getNextIconPosition ()
{
	int nThisRow, nThisCol;
	int nBoxHeight = 80;
	int nBoxWidth  = 100;

	int nXOffset   = 40;
	int nYOffset   = 25;
	
	int nRows = getHeight()/nBoxHeight;
	int nCols = (getWidth()/nBoxWidth)+100;
	boolean aBoxFilled[][] = new boolean[nCols][nRows];
	for ( int col = 0; col < nCols; col++ )
	{
		for ( int row = 0; row < nRows; row++ )
		{
			aBoxFilled[col][row] = false;
		}
	}
	
	MApplicationList list = desktop.getApplicationList ();
	for ( int i=0; i < list.getApplicationCount(); i++ )
	{
		MApplication app = list.getApplication( i );
		if ( app.on_desktop == false ) continue;
		
		nThisRow = (app.y_pos + nBoxHeight/2 - nYOffset) / nBoxHeight;
		nThisCol = (app.x_pos + nBoxWidth/2  - nXOffset) / nBoxWidth;

		if ( nThisRow < nRows && nThisCol < nCols )
		{
			aBoxFilled [nThisCol][nThisRow] = true;
		}
	}
	
	// (10,10) doubles as the not-found marker: any real cell gives x of at least 40, so the outer
	// test sees a change.
	int nX = 10, nY = 10;
	for ( int col = 0; col < nCols; col++ )
	{
		for ( int row = 0; row < nRows; row++ )
		{
			if ( aBoxFilled[col][row] == false )
			{
				nX = (nBoxWidth*col) + nXOffset;
				nY = (nBoxHeight*row)+ nYOffset;
				break;
			}
		}
		// stop at the first free box found
		if ( nX > 10 || nY > 10 ) break;
	}
	return new Point(nX,nY);
}

/**
 * Commands take the forms "Launch url;request", "SwitchDefaultOf index;option" and "Properties
 * index", as built in popupLaunchOptions; 7 and 11 are the lengths of "Launch " and "Properties ".
 * For example "SwitchDefaultOf 3;1" sets application 3's selected launch option to 1.
 */
public void actionPerformed ( ActionEvent ev )
{
	String strAction = ev.getActionCommand();
	if ( strAction.indexOf("Launch ") == 0 )
	{
		String strDescriptorURL = strAction.substring(7,strAction.indexOf(";"));
		String strRequest = strAction.substring(strAction.indexOf(";")+1,strAction.length());
		desktop.launchApplication ( strDescriptorURL, strRequest );
		return;
	}
	if ( strAction.indexOf("SwitchDefaultOf ") == 0 )
	{
		String strIndex = strAction.substring(strAction.indexOf(" ")+1,strAction.indexOf(";"));
		int nIndex = Integer.parseInt( strIndex );
		MApplication app = desktop.getApplicationList().getApplication ( nIndex );
		String strLaunchOption = strAction.substring(strAction.indexOf(";")+1,strAction.length());
		int nLaunchOption = Integer.parseInt( strLaunchOption );
		app.selected_launch_option = nLaunchOption;
		return;
	}
	if ( strAction.indexOf("Properties ") == 0 )
	{
		String strIndex = strAction.substring(11,strAction.length());
		int nIndex = Integer.parseInt( strIndex );
		MApplication app = desktop.getApplicationList().getApplication ( nIndex );
		new VAppProperties ( desktop, app );
		return;
		
	}
}

/**
 * Builds a fresh popup for the icon at (x,y): one row per launch request, with a grouped radio
 * button that records it as the default and a button that launches it, then a Properties item. A
 * point outside every icon shows nothing.
 */
public void popupLaunchOptions ( int x, int y )
{
	int iconIndex = getIconAt ( new Point(x,y) );
	if ( iconIndex == -1 ) return;

	MApplication app = desktop.getApplicationList().getApplication ( iconIndex );

	popupLaunchOptions = new JPopupMenu();

	JMenuItem mi = null;
	ButtonGroup group = new ButtonGroup();
	for ( int i = 0; i < app.getLaunchCount(); i++ )
	{
		String strRequest = app.getLaunch(i);

		JPanel panel = new JPanel();
		panel.setLayout ( new BorderLayout() );

		JRadioButton radiobutton = new JRadioButton("");
		radiobutton.addActionListener ( this );
		radiobutton.setActionCommand( "SwitchDefaultOf " + iconIndex + ";" + i);
		if ( app.selected_launch_option == i )
		{
			radiobutton.setSelected(true);
		}
		else
		{
			radiobutton.setSelected(false);
		}
		panel.add ( radiobutton, BorderLayout.WEST );
		group.add(radiobutton);

		Font fontMenu = new Font( popupLaunchOptions.getFont().getFamily(), Font.BOLD, 10 );
		JButton button = new JButton(strRequest);
		button.setFont ( fontMenu );
		button.addActionListener ( this );
		button.setActionCommand ( "Launch " + app.descriptor_url + ";" + strRequest );
		panel.add ( button, BorderLayout.CENTER);
		
		popupLaunchOptions.add ( panel );
	}
	popupLaunchOptions.addSeparator();
	
	mi = new JMenuItem ("Properties");
	Font font = new Font ( mi.getFont().getFamily(), Font.BOLD, 11 );
	mi.setFont ( font );
	mi.addActionListener(this);
	mi.setActionCommand ( "Properties " + iconIndex );
	popupLaunchOptions.add ( mi );

	popupLaunchOptions.show ( this, x, y );
	// Clears the popup's initial selection so no row starts highlighted.
	popupLaunchOptions.setSelected(null);
}

/**
 * The bold font is derived once from the first Graphics font and reused, so each title is measured
 * in setTextRectangle with the same font it is drawn with; that runs only while an app's
 * text_rectangle is null.
 */
@Override
public void paint ( Graphics g )
{
	super.paint( g );
	if ( font == null )
	{
		font = g.getFont();
		font = new Font ( font.getFontName(), Font.BOLD, font.getSize() );
	}
	g.setFont ( font );
	
	MApplicationList list = desktop.getApplicationList ();
	if ( list == null ) return;

	for ( int i = 0; i < list.getApplicationCount(); i++ )
	{
		MApplication app = list.getApplication(i);
		if ( app.on_desktop == false ) continue;

		if ( app.text_rectangle == null )
		{
			setTextRectangle ( g, app );
		}
		if ( app.imageIcon != null )
		{
			g.drawImage ( app.imageIcon.getImage(), app.x_pos, app.y_pos, this );
		}
		// The highlight is filled after the image and before the text so the black title stays on
		// top of it.
		if ( nSelectedAppIcon == i )
		{
			g.setColor ( selected );
			g.fillRect ( 
				app.x_pos + app.text_rectangle_xoffset, app.y_pos + app.text_rectangle_yoffset, 
				(int)app.text_rectangle.getWidth(), (int)app.text_rectangle.getHeight() );
		}
		g.setColor(Color.black);
		for ( int j = 0; j < app.getTitleCount(); j++ )
		{
			g.drawString ( app.getTitle(j), app.x_pos + app.getXOffset(j), app.y_pos + app.getYOffset(j) );
		}
	}
}

/**
 * Splits appname into lines no wider than 100 pixels, breaking at the last space seen in the
 * current line, or mid-word when there is none. Each line is stored with an x centred on 16, the
 * middle of the 32-pixel square getIconAt treats as the icon, and a baseline of 45 plus 14 per
 * line. The union of the line bounds, padded 2 left, 1 top, 3 right and 2 bottom, becomes
 * text_rectangle, with its offsets from the icon corner.
 */
private void setTextRectangle ( Graphics g, MApplication app )
{
	Graphics2D g2d = (Graphics2D)g;
	Font font = g2d.getFont();
	FontRenderContext frc = g2d.getFontRenderContext();
	
	Vector vectTitle = new Vector();
	int position = 0, last_space = -1;
	String str     = app.appname;
	while ( str.length() > 0 )
	{
		position++;
		// Reaching the end adds the remainder whole as the last line.
		if ( position >= str.length() )
		{
			vectTitle.add ( str );
			break;
		}
		String s = str.substring( position-1, position );
		if ( s.compareTo(" ") == 0 )
		{
			last_space  = position;
		}
		String substring = str.substring( 0, position );
		TextLayout layoutMain = new TextLayout ( substring, font, frc );
		Rectangle2D rect = layoutMain.getBounds();
		if ( rect.getWidth() > 100 )
		{
			if ( last_space > -1 )
			{
				position = last_space;
			}
			substring = str.substring(0,position);
			vectTitle.add ( substring.trim() );
			// The stored line ends with the breaking space, which trim drops; the remainder starts
			// just after that space and the scan restarts from its beginning.
			str  =  str.substring(position);
			position = 0;
			last_space = -1;
		}
	}
	int x_low, x_high, y_low, y_high;
	int x_low_water, x_high_water, y_low_water, y_high_water;
	x_low_water = y_low_water = Integer.MAX_VALUE;
	x_high_water = y_high_water = Integer.MIN_VALUE;

	for ( int i = 0; i < vectTitle.size(); i++ )
	{
		String title = (String)vectTitle.get(i);
			
		TextLayout layoutMain = new TextLayout ( title, font, frc );
		Rectangle2D rect = layoutMain.getBounds();
		x_low  = 16 - (int)(rect.getWidth()/2);
		x_high = x_low + (int)rect.getWidth();
		
		y_high = 45 + (14 * i);
		y_low  = y_high - (int)rect.getHeight();

		if ( x_low < x_low_water )
		{
			x_low_water = x_low;
		}
		if ( x_high_water < x_high )
		{
			x_high_water = x_high;
		}
		if ( y_low < y_low_water )
		{
			y_low_water = y_low;
		}
		if ( y_high_water < y_high )
		{
			y_high_water = y_high;
		}

		app.addTitle ( title, x_low, y_high );
	}
	app.text_rectangle = new Rectangle();
	app.text_rectangle.setRect
		( x_low_water-2, y_low_water-1, (x_high_water-x_low_water)+5, (y_high_water-y_low_water)+3 );
	app.text_rectangle_xoffset = x_low_water-2;
	app.text_rectangle_yoffset = y_low_water-1;

}

/**
 * A single click selects the icon under the pointer, or none, and repaints. A double click
 * launches the icon's selected launch option through the desktop and then clears the selection;
 * double-clicking empty space only resets the desktop cursor to "default".
 */
public void mouseClicked ( MouseEvent ev )
{
	nSelectedAppIcon = -1;
	if ( ev.getClickCount() == 1 )
	{
		nSelectedAppIcon = getIconAt ( ev.getPoint() );
		repaint ();
	}
	else if ( ev.getClickCount() == 2 )
	{
		nSelectedAppIcon = getIconAt ( ev.getPoint() );
		if ( nSelectedAppIcon == -1 )
		{
			desktop.setCursor( "default" );
			return;
		}

		MApplication app = desktop.getApplicationList().getApplication ( nSelectedAppIcon );
		String strURL = app.descriptor_url;
		String strRequest = app.getLaunch ( app.selected_launch_option );
		desktop.launchApplication ( strURL, strRequest );
		nSelectedAppIcon = -1;
		repaint ();
	}
}
public void mouseEntered ( MouseEvent ev ){}
public void mouseExited  ( MouseEvent ev ){}
/**
 * Picks the icon under the press and stores the press point's offset from its corner for
 * mouseDragged.
 */
public void mousePressed ( MouseEvent ev )
{
	if ( ev.isPopupTrigger() )
	{
		popupTrigger = true;
	}
	nSelectedAppIcon = getIconAt ( ev.getPoint() );
	if ( nSelectedAppIcon > -1 )
	{
		MApplication app = desktop.getApplicationList().getApplication ( nSelectedAppIcon );
		ptOffset.x = ev.getX() - app.x_pos;
		ptOffset.y = ev.getY() - app.y_pos;
	}
	repaint ();
}
/**
 * Moves the picked icon keeping that offset, but only when the new corner stays strictly inside
 * the panel with a 30-pixel margin on the right and bottom; otherwise the icon stays put for that
 * event. For a 600-wide panel, x must be from 1 to 569.
 */
public void mouseDragged ( MouseEvent ev )
{
	if ( nSelectedAppIcon > -1 )
	{
		MApplication app = desktop.getApplicationList().getApplication ( nSelectedAppIcon );
		int nXProposed = ev.getX() - ptOffset.x;
		int nYProposed = ev.getY() - ptOffset.y;
			
		if ( nXProposed > 0 && nXProposed < getWidth()-30 )
		{
			if ( nYProposed > 0 && nYProposed < getHeight()-30 )
			{
				app.x_pos = nXProposed;
				app.y_pos = nYProposed;
			}
		}
		repaint();
		bDragging = true;
	}
}
/**
 * Shows the launch popup only for a press and release over an icon with no drag in between, where
 * either event was a popup trigger. It then resets the drag, trigger and selection state for the
 * next press.
 */
public void mouseReleased ( MouseEvent ev )
{
	popupTrigger |= ev.isPopupTrigger();
	if ( bDragging == false && popupTrigger && nSelectedAppIcon > -1 )
	{
		popupLaunchOptions ( ev.getX(), ev.getY() );
	}
	bDragging = false;
	popupTrigger = false;
	nSelectedAppIcon = -1;	
}
public void mouseMoved  ( MouseEvent ev ){}

/**
 * Returns the first index whose 32-by-32 icon square, for a shown icon, contains the point, or
 * whose cached title box shifted to the icon position contains it; otherwise -1. The title box can
 * only match after paint has cached it.
 */
public int getIconAt ( Point pt )
{
	MApplicationList list = desktop.getApplicationList ();
	if ( list == null ) return -1;

	for ( int i = 0; i < list.getApplicationCount(); i++ )
	{
		MApplication app = list.getApplication(i);

		if ( app.on_desktop && app.x_pos <= pt.x && pt.x <= app.x_pos+32 )
		{
			if ( app.y_pos <= pt.y && pt.y <= app.y_pos+32 )
			{
				return i;
			}
		}
		if ( app.text_rectangle != null )
		{
			Rectangle rect = new Rectangle();
			rect.x = app.x_pos + app.text_rectangle_xoffset;
			rect.y = app.y_pos + app.text_rectangle_yoffset;
			rect.width  = (int)app.text_rectangle.getWidth();
			rect.height = (int)app.text_rectangle.getHeight();
			if ( rect.contains(pt) )
			{
				return i;
			}
		}
	}
	return -1;
}




}
