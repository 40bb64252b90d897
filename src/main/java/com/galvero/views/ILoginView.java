/*
 * Declares no methods, so implementing it only gives a class this type.
 */
package com.galvero.views;

public interface ILoginView {

}
