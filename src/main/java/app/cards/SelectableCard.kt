/*
 * Marks a card as selectable, adding nothing beyond Selectable's two methods.
 */
package app.cards

interface SelectableCard : Selectable
