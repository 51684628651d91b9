/*
 * Base type that gives every configuration entry a name field.
 */
package app.ui;

public abstract class ConfigItem {

	public String name;
}
