/*
 * Defines a table-typed sub field set that an empty instance can turn, once, into a multi-tag form
 * reported as "Tag Set" with code "EE".
 */
package prinovan.u2mv;

import java.util.Collection;

class SubTableDef extends SubFieldSetDef {
  private boolean isMultiTag = false;

  SubTableDef() {
    super();
  }

  SubTableDef(FieldSet fieldSet) {
    super(fieldSet);
  }

  SubTableDef(Collection<String> fieldNames) {
    super(fieldNames);
  }

  @Override
  String typeName() {
    return isMultiTag ? "Tag Set" : "Table";
  }

  @Override
  String typeCode() {
    return isMultiTag ? "EE" : "T";
  }

  /**
   * Throws ConnectionFault if any field exists, so the two tag fields become fields 0 and 1; a
   * repeat call does nothing.
   */
  void becomeMultiTagDef() {
    if (!isMultiTag) {
      if (fieldSet().fieldCount() != 0) {
        throw new ConnectionFault("Unable to change Table definition to a Multi Tag definition - fields have already been defined.");
      } else {
        fieldSet().addField("&attributes");
        fieldSet().addField("&value");
        isMultiTag = true;
      }
    }
  }
}
