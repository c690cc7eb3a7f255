package com.syvoto.ylafc.routing4;

/**
 * Costs and penalties of the edge router, and the size values that come with them. Each value is
 * one property with a getter and a setter; the named getters that the cost extensions use read
 * these properties (see each getter). Subclasses such as OverridableLayoutValues override single
 * properties, so every named getter goes through the property getter.
 */
public class EdgeMetrics {
  private double width = 0.0;
  private double height = 0.0;
  private double alpha = 1.0;
  private double beta = 1.0;
  private double gamma = 1.0;
  private double delta = 1.0;
  private double epsilon = 1.0;
  private double zeta = 0.0;
  private double eta = 0.0;
  private double theta = 0.0;
  private double iota = 0.0;
  private double kappa = 1.0;
  private double lambda = 1.0;
  private double mu = 1.0;
  private double nu = 1.0;
  private double xi = 0.0;
  private double omicron = 0.0;
  private double pi = 0.0;
  private double rho = 0.0;
  private double sigma = 0.0;
  private double tau = 0.0;

  public EdgeMetrics() {
  }

  /**
   * The edge width.
   */
  public double getWidth() {
    return width;
  }

  public void setWidth(double value) {
    this.width = value;
  }

  /**
   * The edge height.
   */
  public double getHeight() {
    return height;
  }

  public void setHeight(double value) {
    this.height = value;
  }

  /**
   * The penalty for each bend.
   */
  public double getAlpha() {
    return alpha;
  }

  public void setAlpha(double value) {
    this.alpha = value;
  }

  /**
   * The weight of the path length.
   */
  public double getBeta() {
    return beta;
  }

  public void setBeta(double value) {
    this.beta = value;
  }

  /**
   * The cost of a crossing with an unrelated edge.
   */
  public double getGamma() {
    return gamma;
  }

  public void setGamma(double value) {
    this.gamma = value;
  }

  /**
   * The cost of a crossing with an edge that shares an end node.
   */
  public double getDelta() {
    return delta;
  }

  public void setDelta(double value) {
    this.delta = value;
  }

  /**
   * The cost of a crossing with an edge of the same edge or group.
   */
  public double getEpsilon() {
    return epsilon;
  }

  public void setEpsilon(double value) {
    this.epsilon = value;
  }

  /**
   * The minimum length of the first and last segment.
   */
  public double getZeta() {
    return zeta;
  }

  public void setZeta(double value) {
    this.zeta = value;
  }

  /**
   * The preferred maximum length of the first and last segment.
   */
  public double getEta() {
    return eta;
  }

  public void setEta(double value) {
    this.eta = value;
  }

  /**
   * The width that an obstacle needs to be passed.
   */
  public double getTheta() {
    return theta;
  }

  public void setTheta(double value) {
    this.theta = value;
  }

  /**
   * The smallest obstacle width that is still avoided.
   */
  public double getIota() {
    return iota;
  }

  public void setIota(double value) {
    this.iota = value;
  }

  /**
   * The penalty of a rank violation.
   */
  public double getKappa() {
    return kappa;
  }

  public void setKappa(double value) {
    this.kappa = value;
  }

  /**
   * The first rank weight.
   */
  public double getLambda() {
    return lambda;
  }

  public void setLambda(double value) {
    this.lambda = value;
  }

  /**
   * The second rank weight.
   */
  public double getMu() {
    return mu;
  }

  public void setMu(double value) {
    this.mu = value;
  }

  /**
   * The third rank weight.
   */
  public double getNu() {
    return nu;
  }

  public void setNu(double value) {
    this.nu = value;
  }

  /**
   * The minimum distance of a bend to the end nodes.
   */
  public double getXi() {
    return xi;
  }

  public void setXi(double value) {
    this.xi = value;
  }

  /**
   * The padding around segments.
   */
  public double getOmicron() {
    return omicron;
  }

  public void setOmicron(double value) {
    this.omicron = value;
  }

  /**
   * The offset of the ports from the node border.
   */
  public double getPi() {
    return pi;
  }

  public void setPi(double value) {
    this.pi = value;
  }

  /**
   * The span of a port stub.
   */
  public double getRho() {
    return rho;
  }

  public void setRho(double value) {
    this.rho = value;
  }

  /**
   * The depth of a port stub.
   */
  public double getSigma() {
    return sigma;
  }

  public void setSigma(double value) {
    this.sigma = value;
  }

  /**
   * The length of a port stub.
   */
  public double getTau() {
    return tau;
  }

  public void setTau(double value) {
    this.tau = value;
  }

  public final double getBendPenalty() {
    return getAlpha();
  }

  public final double getBendCost() {
    return getBendPenalty();
  }

  public final double getLengthWeight() {
    return getBeta();
  }

  public final double getHorizontalCost() {
    return getGamma();
  }

  public final double getDiagonalCost() {
    return getDelta();
  }

  public final double getVerticalCost() {
    return getEpsilon();
  }

  public final double getMinLength() {
    return getZeta();
  }

  public final double getMaxLength() {
    return getEta();
  }

  public final double getObstacleWidth() {
    return getTheta();
  }

  public final double getMinObstacleWidth() {
    return getIota();
  }

  public final double getPenalty() {
    return getKappa();
  }

  public final double getWeightA() {
    return getLambda();
  }

  public final double getWeightB() {
    return getMu();
  }

  public final double getWeightC() {
    return getNu();
  }

  public final double getMinDistance() {
    return getXi();
  }

  public final double getSpacing() {
    return getOmicron();
  }

  public final double getBaseCost() {
    return getBeta();
  }

  public final double getPadding() {
    return getOmicron();
  }

  public final double getOffset() {
    return getPi();
  }

  public final double getSpan() {
    return getRho();
  }

  public final double getExtent() {
    return getRho();
  }

  public final double getDepth() {
    return getSigma();
  }

  public final double getLength() {
    return getTau();
  }

  public final double getMinDimension() {
    return Math.min(getWidth(), getHeight());
  }

  public final double getMaxDimension() {
    return Math.max(getWidth(), getHeight());
  }

  /**
   * A new instance of the same kind, before the values are copied into it.
   */
  protected EdgeMetrics createEmpty() {
    return new EdgeMetrics();
  }

  /**
   * Copies every property value of from into to, through the getters and setters.
   */
  protected static void copyValues(EdgeMetrics from, EdgeMetrics to) {
    to.setWidth(from.getWidth());
    to.setHeight(from.getHeight());
    to.setAlpha(from.getAlpha());
    to.setBeta(from.getBeta());
    to.setGamma(from.getGamma());
    to.setDelta(from.getDelta());
    to.setEpsilon(from.getEpsilon());
    to.setZeta(from.getZeta());
    to.setEta(from.getEta());
    to.setTheta(from.getTheta());
    to.setIota(from.getIota());
    to.setKappa(from.getKappa());
    to.setLambda(from.getLambda());
    to.setMu(from.getMu());
    to.setNu(from.getNu());
    to.setXi(from.getXi());
    to.setOmicron(from.getOmicron());
    to.setPi(from.getPi());
    to.setRho(from.getRho());
    to.setSigma(from.getSigma());
    to.setTau(from.getTau());
  }

  public EdgeMetrics copy() {
    EdgeMetrics copy = createEmpty();
    copyValues(this, copy);
    return copy;
  }

  public EdgeMetrics createCopy() {
    return copy();
  }

  // Other names of the penalties, as the cost extensions ask for them.

  /**
   * A change of direction is a bend.
   */
  public final double getDirectionChangeCost() {
    return getBendPenalty();
  }

  /**
   * Turning back is two bends.
   */
  public final double getOppositeDirectionCost() {
    return 2 * getBendPenalty();
  }

  public final double getSidePenalty() {
    return getPenalty();
  }

  public final double getGroupPenalty() {
    return getWeightA();
  }

  public final double getLabelPenalty() {
    return getWeightB();
  }

  public final double getMaximumCost() {
    return getWeightC();
  }

  public final double getLabelSpacing() {
    return getPadding();
  }

  public final double getLeadGap() {
    return getOffset();
  }

  public final double getSelfGap() {
    return getMinDistance();
  }

  // Other names of the penalties, as the router's rule checks ask for them: a rule is checked
  // only while its penalty is positive.

  /**
   * Segments of different edges that run along each other (see getHorizontalCost).
   */
  public final double getBottomGap() {
    return getHorizontalCost();
  }

  /**
   * Segments closer than the spacing to other edges or to the margin of nodes (see getSpacing).
   */
  public final double getTopGap() {
    return getSpacing();
  }

  /**
   * Segments that cross the margin around group nodes (see getGroupPenalty).
   */
  public final double getGroupGap() {
    return getGroupPenalty();
  }

  /**
   * Segments that cross nodes (see getObstacleWidth).
   */
  public final double getNodeGap() {
    return getObstacleWidth();
  }

  /**
   * Segments that cross edge labels (see getLabelPenalty).
   */
  public final double getLabelGap() {
    return getLabelPenalty();
  }

  /**
   * Segments that cross node labels (see getLabelPenalty).
   */
  public final double getNodeLabelGap() {
    return getLabelPenalty();
  }

  /**
   * The distance up to which two ends count as close (see getMinDistance).
   */
  public final double getDistanceThreshold() {
    return getMinDistance();
  }
}
