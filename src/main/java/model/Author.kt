package model

/** An author named in an attribution line, such as a magazine's owner or contributor. */
data class Author(val name: String)
