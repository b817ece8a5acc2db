// Stand-in package in the Flutter SDK pub cache.
