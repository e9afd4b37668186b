/*
 * Stand-in of a field of entity metadata.
 */
package kd.bos.metadata.entity.commonfield;

public class Field {
}
