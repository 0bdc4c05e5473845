package nl.ixvodex.archive.client;

/**
 * A search in the catalogue (the search server) failed. Unchecked: it is thrown from lambdas and from methods of
 * CatalogueClient that declare no exceptions.
 */
public class CatalogueException extends RuntimeException {

    public CatalogueException(String message) {
        super(message);
    }

    public CatalogueException(String message, Throwable cause) {
        super(message, cause);
    }
}
