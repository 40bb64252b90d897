package com.galvero.presenters;

/**
 * Has no fields or methods; StackPresenter extends it.
 */
public class BasePresenter {



}
