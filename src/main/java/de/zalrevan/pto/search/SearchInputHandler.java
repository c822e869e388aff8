package de.zalrevan.pto.search;

import java.util.ArrayList;

public interface SearchInputHandler {

    /**
     * Receives the current token list; its element type is not checked.
     */
    void setSearchTokens(ArrayList searchTokens);

}
