package de.zalrevan.pto.search;

/** A base class for search result events. */
public abstract class SearchResultEvent {}
