package coldfusion.runtime;

/**
 * Something that describes itself with a metadata struct (pages, components, functions).
 */
public interface Metadata {
    Object getMetadata();
}
