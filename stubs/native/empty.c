/* Stand-in for a library that the app's native core ships beside it (c++_shared, openal, ffmpeg):
   the Java side only loads it, so it is empty. */
