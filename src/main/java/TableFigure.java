/*
 * Draws a grid table inside a fixed rectangle: a header row of column labels, a left column of row
 * numbers counting from 1, and cell text placed by tabs and newlines. It also gives a rectangle
 * hit test and repositioning. The constructor sets the origin to zero, so offsetX and offsetY are
 * the table's position as used by draw, isNear and updatePosition. The font comes from the first
 * Style in the formatting vector, and the fill and frame come from the inherited displayX and
 * lineWidth.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

// table figure: column labels, numbered rows and tab/newline separated cell text

class TableFigure extends MeasureLabel {
	/**
	 * Column header strings by column index; columns beyond its size get no label, and empty
	 * strings are skipped.
	 */
	Vector labels;
	
	/**
	 * formatting must hold at least one Style, because draw reads its first element; height comes
	 * before width in the parameters.
	 */
	public TableFigure( Vector labels, String results, Vector formatting,
			double x, double y, int height, int width ) {
		labelKey = "table";
		this.segments = formatting;
		this.labels = labels;
		this.resultText = results;
		this.originX = 0;
		this.originY = 0;
		this.offsetX = x;
		this.offsetY = y;
		this.width = width;
		this.height = height;
	}
	
	public void draw( Graphics g, boolean faded ) {
		Font fnt = g.getFont();
		int fontSize = ((Style)segments.firstElement()).fontSize;
		String fontName = ((Style)segments.firstElement()).fontName;
		int fontStyle = ((Style)segments.firstElement()).fontStyle;
		Color c = g.getColor();
		String s;
		FontMetrics fm;
		double i, j;
		int l;
		
		// The low bit of displayX turns on the background fill, and the remaining bits turn on the
		// thicker frame.
		if ( ( displayX % 2 ) != 0 ) {
			g.setColor( fillColor );
			fillRect( originX + (int)offsetX - 1, originY + (int)offsetY,
				width, height, g );
		}
		g.setColor( strokeColor );
		
		if ( ( displayX >> 1 ) != 0 ) {
			// lineWidth 0, 1 and 2 give frames 1, 3 and 5 pixels thick; other values draw no
			// frame.
			switch ( lineWidth ) {
				case 0:
					drawRect( originX + (int)offsetX - 1, originY + (int)offsetY,
						width + 1, height, g );
					break;
				case 1:
					fillRect( originX + (int)offsetX - 4, originY + (int)offsetY - 3,
						width + 6, 3, g );
					fillRect( originX + (int)offsetX - 4, originY + (int)offsetY - 3,
						3, height + 6, g );
					fillRect( originX + (int)offsetX - 4, originY + (int)offsetY + height,
						width + 6, 3, g );
					fillRect( originX + (int)offsetX - 1 + width, originY + (int)offsetY - 3,
						3, height + 6, g );
					break;
				case 2:
					fillRect( originX + (int)offsetX - 6, originY + (int)offsetY - 5,
						width + 10, 5, g );
					fillRect( originX + (int)offsetX - 6, originY + (int)offsetY - 5,
						5, height + 10, g );
					fillRect( originX + (int)offsetX - 6, originY + (int)offsetY + height,
						width + 10, 5, g );
					fillRect( originX + (int)offsetX - 1 + width, originY + (int)offsetY - 5,
						5, height + 10, g );
					break;
				default:
					break;
			}
		}
		// l sets the row height to l + 7 and the row-number column width to 2l + 15; with fontSize
		// 12, l = 7, so rows are 14 px and the first column line is 29 px in.
		l = fontSize - 5;
		drawRect( originX + (int)offsetX - 1, originY + (int)offsetY,
			width + 1, height, g );
		drawSegment( originX + (int)offsetX + ( 2 * l ) + 15, originY + (int)offsetY,
			originX + (int)offsetX + ( 2 * l ) + 15, originY + (int)offsetY + height - 1,
			1, true, g );
		drawSegment( originX + (int)offsetX, originY + (int)offsetY + l + 7,
			originX + (int)offsetX + width, originY + (int)offsetY + l + 7,
			1, true, g );
		// fontStyle % 4 limits the style to plain, bold, italic or bold italic for non-negative
		// values.
		Font tableFont = new Font( fontName, fontStyle % 4, fontSize );
		fm = g.getFontMetrics( tableFont );
		g.setFont( tableFont );
		
		// Column lines start at 2l + 85 and repeat every 70 px; each label is drawn 65 px left of
		// its column's right line, 5 px inside the column.
		i = offsetX + ( 2 * l ) + 85.0;
		j = offsetY + ( 2 * l ) + 14.0;
		int n = 0;
		while ( i < offsetX + width ) {
			if ( labels.size() > n ) {
				s = (String)labels.elementAt( n );
				if ( !s.equals( "" ) ) {
					drawText( s, originX + (int)i - 65, originY + (int)offsetY + l + 5, g );
				}
			}
			drawSegment( originX + (int)i, originY + (int)offsetY,
				originX + (int)i, originY + (int)offsetY + height - 1,
				1, true, g );
			i += 70.0;
			n++;
		}
		n = 1;
		// Each row line is drawn at the row's bottom edge, with the row number right-aligned 3 px
		// before the number column's line.
		while ( j < offsetY + height ) {
			s = ( new Integer( n ) ).toString();
			drawSegment( originX + (int)offsetX, originY + (int)j,
				originX + (int)offsetX + width, originY + (int)j,
				1, true, g );
			drawText( s, originX + (int)offsetX + ( 2 * l ) + 12 - fm.stringWidth( s ),
				originY + (int)j - 2, g );
			j += l + 7.0;
			n++;
		}
		if ( !resultText.equals( "" ) ) {
			// The delimiters come back as tokens, so each tab or newline moves one cell even when
			// they are consecutive, which leaves empty cells blank.
			StringTokenizer st = new StringTokenizer( resultText, "\n\t", true );
			s = "";
			i = offsetX + ( 2 * l ) + 50.0;
			j = offsetY + ( 2 * l ) + 14.0;
			while ( st.hasMoreTokens() ) {
				s = st.nextToken();
				if ( s.equals( "\t" ) ) {
					i += 70.0;
				} else if ( s.equals( "\n" ) ) {
					i = offsetX + ( 2 * l ) + 50.0;
					j += l + 7.0;
				} else if ( ( i + 20.0 < offsetX + width ) && ( j < offsetY + height ) ) {
					drawText( s, originX + (int)i + 20 - fm.stringWidth( s ),
						originY + (int)j - 2, g );
				}
			}
		}
		// Restores the caller's font and colour.
		g.setFont( fnt );
		g.setColor( c );
	}
	
	/**
	 * Inclusive test of the point against the table's rectangle.
	 */
	public boolean isNear( int x, int y, double z ) {
		if ( x < originX + (int)offsetX ) {
			return( false );
		} else if ( x > originX + (int)offsetX + width ) {
			return( false );
		} else if ( y < originY + (int)offsetY ) {
			return( false );
		} else if ( y > originY + (int)offsetY + height ) {
			return( false );
		}
		return( true );
	}
	
	/**
	 * Stores the new position as the differences a − x and b − y, which draw and isNear add to the
	 * origin.
	 */
	public void updatePosition( int x, int y, double a, double b ) {
		offsetX = a - x;
		offsetY = b - y;
	}
}
