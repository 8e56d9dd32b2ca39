/*
 * Choose block where every when with a true test renders, and otherwise renders only if none did.
 */
package com.telvefen.jsp.tags.logic;

public class ChooseAnyTag extends ChooseTagBase {

    /**
     * Always false, so no when sibling is blocked by an earlier match.
     */
    public boolean getChosen() {
        return false;
    }
}
