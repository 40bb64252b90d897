package com.galvero.presenters;

/**
 * Has no fields or methods, and none of the presenters shown here extend it.
 */
public class BasePresenter {



}
