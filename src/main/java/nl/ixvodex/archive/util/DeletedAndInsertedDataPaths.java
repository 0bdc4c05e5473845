/*
 * Carries two lists of data paths, the inserted ones and the deleted ones, and hands them out only
 * as read-only views.
 */
package nl.ixvodex.archive.util;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import nl.ixvodex.util.ObjectUtils;

public class DeletedAndInsertedDataPaths {
    private final List<String> insertedDataPaths;
    private final List<String> deletedDataPaths;
    
    public DeletedAndInsertedDataPaths(@Nonnull final List<String> insertedDataPaths, @Nonnull final List<String> deletedDataPaths) {
        this.insertedDataPaths = ObjectUtils.unsafe(insertedDataPaths);
        this.deletedDataPaths = ObjectUtils.unsafe(deletedDataPaths);
    }
    
    /**
     * Both lists are empty when nothing was inserted or deleted.
     */
    public DeletedAndInsertedDataPaths() {
        this.insertedDataPaths = Collections.emptyList();
        this.deletedDataPaths = Collections.emptyList();
    }

    /**
     * The unmodifiable view stops callers from changing the list, but changes made to the backing
     * list still show through.
     */
    public final List<String> getInsertedDataPaths() {
        return Collections.unmodifiableList(insertedDataPaths);
    }
    public final List<String> getDeletedDataPaths() {
        return Collections.unmodifiableList(deletedDataPaths);
    }
    
}
