// Stand-in for authlib's GameProfile, for Typing Animation's build and tests.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
