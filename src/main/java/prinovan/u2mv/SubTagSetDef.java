/*
 * Defines a tag set as a table that always reports "Tag Set" and "EE"; a supplied field set must
 * start with the two tag fields.
 */
package prinovan.u2mv;

class SubTagSetDef extends SubTableDef {

  SubTagSetDef() {
    super();
  }

  SubTagSetDef(FieldSet fieldSet) {
    super(fieldSet);
    FieldList fields = fieldSet.fields();
    if (!fields.get(0).equals(SubTagDef.fieldNames[0]) || !fields.get(1).equals(SubTagDef.fieldNames[1])) {
      throw new ConnectionFault("FieldSet not suitable for a Tag.");
    }
  }

  @Override
  String typeName() {
    return "Tag Set";
  }

  @Override
  String typeCode() {
    return "EE";
  }
}
