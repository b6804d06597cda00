/*
 * Holds the fixed display ranks, 1 to 17, for (package, type) pairs of known packages; a lower
 * rank appears earlier. Keys are built with the two-argument OrderedEntry constructor and match
 * rebuild entries on name and type alone. The ranks place each listed package's sections before
 * its featured entries (ranks 12 to 15), and the two sharing packages last. The map is filled
 * while the owning controller's fields are initialized, using the controller only to create the
 * inner OrderedEntry keys.
 */
package com.solmetro.launcher.controller;

import java.util.HashMap;

class OrderMap extends HashMap {
  final LaunchpadController controller;

  OrderMap(LaunchpadController controller) {
    this.controller = controller;
    put(this.controller.new OrderedEntry("com.solmetro.gcs", 1), Integer.valueOf(1));
    put(this.controller.new OrderedEntry("com.solmetro.gcs", 3), Integer.valueOf(2));
    put(this.controller.new OrderedEntry("com.solmetro.gcs.g3.enterprise", 1), Integer.valueOf(3));
    put(this.controller.new OrderedEntry("com.solmetro.gcs.g3.enterprise", 3), Integer.valueOf(4));
    put(this.controller.new OrderedEntry("com.solmetro.eagoodconnect", 0), Integer.valueOf(5));
    put(this.controller.new OrderedEntry("com.solmetro.goodconnect", 0), Integer.valueOf(6));
    put(this.controller.new OrderedEntry("com.solmetro.goodconnect2.enterprise", 0), Integer.valueOf(7));
    put(this.controller.new OrderedEntry("com.solmetro.goodaccess.enterprise", 1), Integer.valueOf(8));
    put(this.controller.new OrderedEntry("com.solmetro.gdgma", 1), Integer.valueOf(9));
    put(this.controller.new OrderedEntry("com.solmetro.goodaccess.enterprise", 3), Integer.valueOf(10));
    put(this.controller.new OrderedEntry("com.solmetro.gdgma", 3), Integer.valueOf(11));
    put(this.controller.new OrderedEntry("com.solmetro.gcs", 2), Integer.valueOf(12));
    put(this.controller.new OrderedEntry("com.solmetro.gcs.g3.enterprise", 2), Integer.valueOf(13));
    put(this.controller.new OrderedEntry("com.solmetro.goodaccess.enterprise", 2), Integer.valueOf(14));
    put(this.controller.new OrderedEntry("com.solmetro.gdgma", 2), Integer.valueOf(15));
    put(this.controller.new OrderedEntry("com.solmetro.share", 0), Integer.valueOf(16));
    put(this.controller.new OrderedEntry("com.solmetro.goodshare.enterprise", 0), Integer.valueOf(17));
  }
}
