package com.syvoto.ylafc.layout.placement;
abstract class AbstractNodePlacer {
  enum PortSide {}
  enum PortPolicy {}
  enum Mode {}
  static final class AlignmentModes {}
  static final class Transform {}
}
