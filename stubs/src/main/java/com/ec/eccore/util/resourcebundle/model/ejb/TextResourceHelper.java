// Stand-in for the host framework, written from the project's callers.
package com.ec.eccore.util.resourcebundle.model.ejb;

/**
 * The base of the helper that turns error texts into the message shown to the user. The project
 * subclasses it; the stand-in host calls none of its members.
 */
public class TextResourceHelper
{
}
