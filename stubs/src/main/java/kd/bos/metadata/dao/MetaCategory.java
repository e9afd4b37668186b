/*
 * Stand-in of the kinds of metadata.
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
