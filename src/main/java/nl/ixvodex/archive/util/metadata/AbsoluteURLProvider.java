/*
 * Declares one query: whether the URL at a given index is absolute.
 */
package nl.ixvodex.archive.util.metadata;

public interface AbsoluteURLProvider{

    public boolean absoluteURL(int index);
    
}
