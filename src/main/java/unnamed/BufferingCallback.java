package unnamed;

/**
 * Type of CdnPlayer's streamResolver field, which nothing sets or calls.
 */
public interface BufferingCallback {
}
