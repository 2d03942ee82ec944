package com.evvalio.cxf;

/**
 * An extension that the container runs: initialise() on each extension,
 * then containerStarted() on each, and shutDown() when the container stops.
 */
public interface ContainerExtension
{
	public void initialise() throws ContainerExtensionException;

	public void containerStarted() throws ContainerExtensionException;

	public void shutDown() throws ContainerExtensionException;
}
