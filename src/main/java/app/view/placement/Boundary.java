/*
 * Three-constant enum with lowercase and camelCase names; declaration order fixes each ordinal.
 */
package app.view.placement;

public enum Boundary {
    outside,
    anywhere,
    targetView;
}
