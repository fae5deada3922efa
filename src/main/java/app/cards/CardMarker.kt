/*
 * Empty interface with no members, usable as a type tag.
 */
package app.cards

interface CardMarker
