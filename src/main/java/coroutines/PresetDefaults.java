/*
 * Holds a shared default ValueTriple and a mutable current slot.
 */
package coroutines;

import mlkitshared.ValueTriple;

public abstract class PresetDefaults {
   public static final ValueTriple defaultSpec = new ValueTriple(null, null, null, 29);
   /**
    * Starts as null.
    */
   public static ValueTriple current;
}
