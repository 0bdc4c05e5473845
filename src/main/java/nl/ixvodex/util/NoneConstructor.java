/*
 * Marks the constructor that creates the NONE instance of a class.
 */
package nl.ixvodex.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.CONSTRUCTOR)
public @interface NoneConstructor
{
	ReferencesOtherNones value();
}
