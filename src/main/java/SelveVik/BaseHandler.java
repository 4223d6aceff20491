/*
 * Declares a request handler subtype that adds no members of its own.
 */
package SelveVik;

class BaseHandler extends RequestHandler {
}
