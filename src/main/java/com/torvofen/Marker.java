/*
 * Declares an empty final class that carries no state or behavior.
 */
package com.torvofen;

public
        final
        class Marker {
        }
