/*
 * Matches the objects picked for a macro call against the macro's stored definitions and puts them
 * in the order and form the definition expects. Definitions are kept flat, six entries each: entry
 * 0 is the object count as a string, entry 4 a Vector of duplication counts, entry 5 a Vector of
 * type names. apply takes the first definition whose count equals the size of applet.macroPoints
 * and whose types matchTypes can all assign; matchTypes fills the shared matchIndex array. apply
 * then reorders applet.macroPoints and applet.macroPointIds by matchIndex and inserts child
 * objects before each object. It returns the matched definition's start offset, or -1 after
 * reporting an error.
 */
import java.util.Vector;

//////////////////////////////////////////////////////////////////////
// MACRO CLASS
//////////////////////////////////////////////////////////////////////
class Macro {
  Vector definitions;
  String name;
  /**
   * Stays empty when the caption given is "no name".
   */
  String caption = "";

  /**
   * matchIndex[j] is the definition position assigned to picked object j, or -1 while unassigned.
   */
  private int matchIndex[] = new int [0];

  public Macro(String macroName, Vector macroDefinitions) {
    name = macroName;
    definitions = macroDefinitions;
  }

  public Macro(String macroName, Vector macroDefinitions, String macroCaption) {
    this(macroName, macroDefinitions);

    if(!macroCaption.equals("no name"))
      caption = macroCaption;
  }

  /**
   * Each type, in order, takes the first free object that fits; earlier assignments are not
   * revisited, and one unmatched type gives false.
   */
  private boolean matchTypes(CabriJava applet, Vector definitionTypes, int objectCount) {
    for (int i=0; i<objectCount; i++)
      matchIndex[i] = -1;

    for (int i=0; i<objectCount; i++) {
      String definitionType = (String)definitionTypes.elementAt(i);
      // spaces in the type name become underscores
      while(definitionType.lastIndexOf(" ")!= -1)
        definitionType = definitionType.substring(0, definitionType.lastIndexOf(" "))+"_"+definitionType.substring(definitionType.lastIndexOf(" ")+1, definitionType.length());
      int j = 0;

      // An object is skipped if taken or unfit. Fit means equal labelKey; for "conic", labelKey
      // containing "ellipse" or "hyperbola" or equal to "parabola"; for "polygon", labelKey
      // containing "polygon"; for "segment", a "triangle", or a "polygone" or "regular_polygon"
      // whose id exceeds 65535.
      while((j < objectCount) && ((matchIndex[j]!=-1) ||
           (!definitionType.equals(((DrawableObject)(applet.macroPoints.elementAt(j))).labelKey))
          // there are potentially more than one kind of conic for a conic definition !
          && (!definitionType.equals("conic")||((((DrawableObject)(applet.macroPoints.elementAt(j))).labelKey.indexOf("ellipse")==-1)&&(((DrawableObject)(applet.macroPoints.elementAt(j))).labelKey.indexOf("hyperbola")==-1)&&(!((DrawableObject)(applet.macroPoints.elementAt(j))).labelKey.equals("parabola"))))
          // Same thing for polygon!
          && (!definitionType.equals("polygon")||(((DrawableObject)(applet.macroPoints.elementAt(j))).labelKey.indexOf("polygon")==-1))
          // a segment can also be matched by a triangle or a polygon
          && (!definitionType.equals("segment")||((!((DrawableObject)(applet.macroPoints.elementAt(j))).labelKey.equals("triangle"))&&(((!((DrawableObject)(applet.macroPoints.elementAt(j))).labelKey.equals("polygone"))&&(!((DrawableObject)(applet.macroPoints.elementAt(j))).labelKey.equals("regular_polygon")))||(((Integer)(applet.macroPointIds.elementAt(j))).intValue()<=65535))))))
        j++;

      if(j == objectCount)
        return(false);

      matchIndex[j] = i;
    }
    return(true);
  }

  public int apply(CabriJava applet) {
    Vector definitionTypes = null;
    Vector objectDuplications = null;
    int objectCount = 0;
    int j;
    int matchedMacroIndex = -1;
    // Six entries per definition: a size of 12 gives 2 definitions.
    int macroCount = definitions.size()/6;

    for(j = 0; j < macroCount; j++) {
      int definitionCount = Integer.parseInt((String)definitions.elementAt(j*6));

      if(definitionCount == applet.macroPoints.size()) {
        objectCount = definitionCount;
        // Sized here, before matchTypes writes indices 0 to objectCount-1 into it.
        matchIndex = new int[objectCount];
        for(int i = 0; i < objectCount; i++)
          matchIndex[i] = -1;

        objectDuplications = (Vector)definitions.elementAt(j*6+4);
        definitionTypes = (Vector)definitions.elementAt(j*6+5);

        if(matchTypes(applet, definitionTypes, objectCount)) {
          // The return value is this offset, j*6, not the definition number.
          matchedMacroIndex = j*6;
          break;
        }
      }
    }

    if(matchedMacroIndex == -1) {
      applet.showError("Incorrect macro call : initial objects types not found in macro definition", 1, name);
      return matchedMacroIndex;
    }

    // Object j moves to slot matchIndex[j]; reading from the clones keeps the original order while
    // slots are overwritten.
    if(objectCount > 1) {
      Vector macroPointsTemp = (Vector)applet.macroPoints.clone();
      Vector macroPointIdsTemp = (Vector)applet.macroPointIds.clone();

      for(j = 0; j < objectCount; j++) {
        int k = matchIndex[j];
        DrawableObject objectTemp = (DrawableObject)macroPointsTemp.elementAt(j);
        applet.macroPoints.setElementAt(objectTemp, k);
        Integer objectIdTemp = (Integer)macroPointIdsTemp.elementAt(j);
        applet.macroPointIds.setElementAt(objectIdTemp, k);
      }
    }

    // j walks macroPoints, which grows as children are inserted, while i walks the definition
    // types.
    j=0;
    for(int i = 0; i < objectCount; i++) {
      DrawableObject objectTemp = (DrawableObject)applet.macroPoints.elementAt(j);
      String definitionTypeTemp = (String)definitionTypes.elementAt(i);
      String objectTypeTemp = ((DrawableObject)applet.macroPoints.elementAt(j)).labelKey;
      int childrenOffset = 0;

      // Example: id 0x30005 gives an offset of 3-1 = 2.
      if(((((Integer)applet.macroPointIds.elementAt(j)).intValue()) >= 128) && (!objectTypeTemp.equals(definitionTypeTemp)) && (!definitionTypeTemp.equals("conic")))
        childrenOffset = (((Integer)applet.macroPointIds.elementAt(j)).intValue() >> 16)-1;

      int childCount = objectTemp.childCount;
      int duplicationCount = ((Integer)objectDuplications.elementAt(i)).intValue();

      if(childCount > 0)
        for(int k = 0; k < duplicationCount; k++) {
          objectTemp = (DrawableObject)applet.macroPoints.elementAt(j);
          // Children are taken cyclically from the offset: 3 children, offset 2 and 2 duplications
          // insert children 2 and 0.
          applet.macroPoints.insertElementAt(objectTemp.children[(k+childrenOffset)%childCount], j);
          // The stored id is the child's index in applet.elements.
          applet.macroPointIds.insertElementAt(new Integer(applet.elements.indexOf(objectTemp.children[(k+childrenOffset)%childCount])), j);
          j++;
        }
      // Steps past the object itself to the next picked object.
      j++;
    }

    return(matchedMacroIndex);
  }
}
