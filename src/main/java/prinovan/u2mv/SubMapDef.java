/*
 * Labels a sub-field-set definition as a map, reporting type name "Map" and code "M"; every
 * constructor passes straight to the parent.
 */
package prinovan.u2mv;

import java.util.Collection;

class SubMapDef extends SubFieldSetDef {

  SubMapDef() {
    super();
  }

  SubMapDef(FieldSet fieldSet) {
    super(fieldSet);
  }

  SubMapDef(Collection<String> fieldNames) {
    super(fieldNames);
  }

  @Override
  String typeName() {
    return "Map";
  }

  @Override
  String typeCode() {
    return "M";
  }
}
