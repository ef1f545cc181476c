// Stand-in for the io.oblevik runtime engine: the domain object a domain service is built for.
package io.oblevik.runtime.model;

public class DomainObject {
}
