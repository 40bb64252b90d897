/*
 * Declares no methods; implementers take on this type without any required members.
 */
package com.galvero.views;

public interface IProfileView {

}
