/*
 * ValueBase subclass that only forwards its integer tag to its superclass.
 */
package docscanner;

import mlkitshared.ValueBase;

public final class TaggedValue extends ValueBase {
   public TaggedValue(int tag) {
      super(tag);
   }
}
