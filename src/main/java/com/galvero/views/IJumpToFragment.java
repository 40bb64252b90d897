/*
 * Callback contract with one method that receives an integer position to select.
 */
package com.galvero.views;

public interface IJumpToFragment {

    void selectPosition(int position);
}
