/*
 * Stand-in of a combo field (bill status fields included).
 */
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field {
}
