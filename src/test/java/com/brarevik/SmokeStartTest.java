/*
 * Starts the plug-in, joins a player and checks that "/brarevik give cigarette mint golden"
 * replies with a text naming Golden Mint.
 */
package com.brarevik;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

class SmokeStartTest extends BrarevikTestBase {
    @Test
    void giveCigarettes() {
        StandinPlayer steve = join("Steve");
        command(steve, "brarevik give cigarette mint golden");
        assertTrue(chat(steve).contains("Golden Mint"), chat(steve));
    }
}
