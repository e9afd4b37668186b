/*
 * Stand-in of the platform's Delete operation type.
 */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
}
