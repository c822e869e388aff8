package de.zalrevan.pto.search;

import java.util.List;

public interface SearchInputHandler {

    /**
     * Receives the current token list.
     */
    void setSearchTokens(List<SearchToken> searchTokens);

}
