package unnamed;

/** A value that is handed out on request. */
public interface d11 {
    Object getValue();
}
