import java.awt.Color;

// holds a set of display attributes
public class Style
{
   /**
    * Except order, fields keep Java defaults: null references and zero numbers.
    */
   int order;
   String label;
   Color color;
   int width;
   int dashCount;
      
   public Style()
   {
      order = -1; // -1 marks an unset order
   }
}
