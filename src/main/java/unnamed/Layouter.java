package unnamed;

/** Lays out a page model; implemented by LayoutEngine. */
public interface Layouter {
}
