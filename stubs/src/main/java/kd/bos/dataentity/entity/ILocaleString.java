/*
 * Stand-in of the platform's multi-language text: a map from locale to text.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();
}
