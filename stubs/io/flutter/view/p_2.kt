// Stand-in for a Flutter view callback interface; none of its members is called here.
package io.flutter.view

interface p_2
