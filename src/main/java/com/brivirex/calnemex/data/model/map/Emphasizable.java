package com.brivirex.calnemex.data.model.map;

/**
 * Interface promising to support emphasizing and un-emphasizing
 */

public interface Emphasizable {

    void emphasize();
    void removeEmphasis();

    /**
     * Reports the state set by the last successful emphasize or removeEmphasis.
     */
    boolean isEmphasized();

}
