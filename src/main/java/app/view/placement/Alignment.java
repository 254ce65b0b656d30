/*
 * Two-constant enum; lowercase constant names mean name() and valueOf() use lowercase strings.
 */
package app.view.placement;

public enum Alignment {
    auto,
    center;
}
