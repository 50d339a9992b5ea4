/*
 * Defines a tag as a map whose first two fields are "&attributes" and "&value"; the default
 * constructor builds that set, and the other checks a supplied one.
 */
package prinovan.u2mv;

class SubTagDef extends SubMapDef {
  final static String fieldNames[] = { "&attributes", "&value" };

  SubTagDef() {
    super(buildFieldSet());
  }

  SubTagDef(FieldSet fieldSet) {
    super(fieldSet);
    FieldList fields = fieldSet.fields();
    // A mismatch raises ConnectionFault, quoting at most the first 21 characters of the field
    // list's text.
    if (!fields.get(0).equals(fieldNames[0]) || !fields.get(1).equals(fieldNames[1])) {
      final String fieldText = fields.toString();
      final String msg = "FieldSet not suitable for a Tag: " + fieldText.substring(0, Math.min(21, fieldText.length()));
      throw new ConnectionFault(msg);
    }
  }

  @Override
  String typeName() {
    return "Tag";
  }

  @Override
  String typeCode() {
    return "E";
  }

  private static FieldSet buildFieldSet() {
    return new FieldSet(fieldNames);
  }
}
