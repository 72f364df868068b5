package unnamed;

/** SecureVault's companion object. */
public final class aw1 {}
