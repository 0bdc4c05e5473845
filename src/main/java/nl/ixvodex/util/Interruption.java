/*
 * Thrown to stop a running task.
 */
package nl.ixvodex.util;

public class Interruption extends RuntimeException
{
}
