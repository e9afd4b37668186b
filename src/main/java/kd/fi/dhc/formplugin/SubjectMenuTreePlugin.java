/*
 * Form plugin that implements tree node click listening but defines no members.
 */
package kd.fi.dhc.formplugin;

import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SubjectMenuTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener {
	
}
