package unnamed;

/**
 * Type of CdnPlayer's progressListener field, which nothing sets or calls.
 */
public interface CompletionCallback {
}
