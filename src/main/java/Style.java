import java.awt.Color;

// display attributes of one run of a label's text
public class Style
{
   /**
    * Except end, fields keep Java defaults: null references and zero numbers.
    */
   int end;
   String fontName;
   Color color;
   int fontSize;
   int fontStyle;
      
   public Style()
   {
      end = -1; // -1: the run goes on to the end of the text
   }
}
