/*
 * Wraps another EdgeMetrics and lets single values be overridden. Each of the twenty-one
 * properties has a value field and a set flag. A getter returns the local value once its setter
 * has been called, and otherwise reads the wrapped object at call time, so later changes there
 * show through for any property not set here. No method clears a flag back to delegation. copy
 * yields a new wrapper around the same wrapped object with the same flags.
 */
package com.syvoto.ylafc.routing4;

final class OverridableLayoutValues extends EdgeMetrics {
  /**
   * Keeps a reference to the given metrics, not a copy. Any getter of an unset property calls into
   * it, so a null argument fails there with a NullPointerException.
   */
  public OverridableLayoutValues(EdgeMetrics values) {
    this.values = values;
  }
  @Override
  public double getWidth() {
    // The flag, not the field value, decides: if the wrapped width is 10, getWidth returns 10
    // until setWidth(0) is called, and then it returns 0. A field default of 0 alone could not
    // tell these cases apart.
    return this.widthSet ? this.width : this.values.getWidth();
  }
  @Override
  public void setWidth(double value) {
    // Setting a value equal to the wrapped one still marks it as overridden, so later changes to
    // the wrapped width no longer show.
    this.width = value;
    this.widthSet = true;
  }
  @Override
  public double getHeight() {
    return this.heightSet ? this.height : this.values.getHeight();
  }
  @Override
  public void setHeight(double value) {
    this.height = value;
    this.heightSet = true;
  }
  @Override
  public double getAlpha() {
    return this.alphaSet ? this.alpha : this.values.getAlpha();
  }
  @Override
  public void setAlpha(double value) {
    this.alpha = value;
    this.alphaSet = true;
  }
  @Override
  public double getBeta() {
    return this.betaSet ? this.beta : this.values.getBeta();
  }
  @Override
  public void setBeta(double value) {
    this.beta = value;
    this.betaSet = true;
  }
  @Override
  public double getGamma() {
    return this.gammaSet ? this.gamma : this.values.getGamma();
  }
  @Override
  public void setGamma(double value) {
    this.gamma = value;
    this.gammaSet = true;
  }
  @Override
  public double getDelta() {
    return this.deltaSet ? this.delta : this.values.getDelta();
  }
  @Override
  public void setDelta(double value) {
    this.delta = value;
    this.deltaSet = true;
  }
  @Override
  public double getEpsilon() {
    return this.epsilonSet ? this.epsilon : this.values.getEpsilon();
  }
  @Override
  public void setEpsilon(double value) {
    this.epsilon = value;
    this.epsilonSet = true;
  }
  @Override
  public double getZeta() {
    return this.zetaSet ? this.zeta : this.values.getZeta();
  }
  @Override
  public void setZeta(double value) {
    this.zeta = value;
    this.zetaSet = true;
  }
  @Override
  public double getEta() {
    return this.etaSet ? this.eta : this.values.getEta();
  }
  @Override
  public void setEta(double value) {
    this.eta = value;
    this.etaSet = true;
  }
  @Override
  public double getTheta() {
    return this.thetaSet ? this.theta : this.values.getTheta();
  }
  @Override
  public void setTheta(double value) {
    this.theta = value;
    this.thetaSet = true;
  }
  @Override
  public double getIota() {
    return this.iotaSet ? this.iota : this.values.getIota();
  }
  @Override
  public void setIota(double value) {
    this.iota = value;
    this.iotaSet = true;
  }
  @Override
  public double getKappa() {
    return this.kappaSet ? this.kappa : this.values.getKappa();
  }
  @Override
  public void setKappa(double value) {
    this.kappa = value;
    this.kappaSet = true;
  }
  @Override
  public double getLambda() {
    return this.lambdaSet ? this.lambda : this.values.getLambda();
  }
  @Override
  public void setLambda(double value) {
    this.lambda = value;
    this.lambdaSet = true;
  }
  @Override
  public double getMu() {
    return this.muSet ? this.mu : this.values.getMu();
  }
  @Override
  public void setMu(double value) {
    this.mu = value;
    this.muSet = true;
  }
  @Override
  public double getNu() {
    return this.nuSet ? this.nu : this.values.getNu();
  }
  @Override
  public void setNu(double value) {
    this.nu = value;
    this.nuSet = true;
  }
  @Override
  public double getXi() {
    return this.xiSet ? this.xi : this.values.getXi();
  }
  @Override
  public void setXi(double value) {
    this.xi = value;
    this.xiSet = true;
  }
  @Override
  public double getOmicron() {
    return this.omicronSet ? this.omicron : this.values.getOmicron();
  }
  @Override
  public void setOmicron(double value) {
    this.omicron = value;
    this.omicronSet = true;
  }
  @Override
  public double getPi() {
    return this.piSet ? this.pi : this.values.getPi();
  }
  @Override
  public void setPi(double value) {
    this.pi = value;
    this.piSet = true;
  }
  @Override
  public double getRho() {
    return this.rhoSet ? this.rho : this.values.getRho();
  }
  @Override
  public void setRho(double value) {
    this.rho = value;
    this.rhoSet = true;
  }
  @Override
  public double getSigma() {
    return this.sigmaSet ? this.sigma : this.values.getSigma();
  }
  @Override
  public void setSigma(double value) {
    this.sigma = value;
    this.sigmaSet = true;
  }
  @Override
  public double getTau() {
    return this.tauSet ? this.tau : this.values.getTau();
  }
  @Override
  public void setTau(double value) {
    this.tau = value;
    this.tauSet = true;
  }
  /**
   * The flags are assigned after copyValues, so whatever that call does to them, the copy ends
   * with exactly this object's overrides.
   */
  @Override
  public EdgeMetrics copy() {
    // The cast always holds because the class is final and createEmpty here always returns this
    // type.
    final OverridableLayoutValues copy = (OverridableLayoutValues)this.createEmpty();
    copyValues(this, copy);
    copy.widthSet = this.widthSet;
    copy.heightSet = this.heightSet;
    copy.alphaSet = this.alphaSet;
    copy.betaSet = this.betaSet;
    copy.gammaSet = this.gammaSet;
    copy.deltaSet = this.deltaSet;
    copy.epsilonSet = this.epsilonSet;
    copy.zetaSet = this.zetaSet;
    copy.etaSet = this.etaSet;
    copy.thetaSet = this.thetaSet;
    copy.iotaSet = this.iotaSet;
    copy.kappaSet = this.kappaSet;
    copy.lambdaSet = this.lambdaSet;
    copy.muSet = this.muSet;
    copy.nuSet = this.nuSet;
    copy.xiSet = this.xiSet;
    copy.omicronSet = this.omicronSet;
    copy.piSet = this.piSet;
    copy.rhoSet = this.rhoSet;
    copy.sigmaSet = this.sigmaSet;
    copy.tauSet = this.tauSet;
    return copy;
  }
  @Override
  protected EdgeMetrics createEmpty() {
    // The new instance shares the same wrapped metrics rather than copying them.
    return new OverridableLayoutValues(this.values);
  }

  /**
   * Source of every value whose set flag is false.
   */
  private final EdgeMetrics values;
  /**
   * Each value field below is paired with a flag recording whether its setter has run; the value
   * is read only while the flag is true.
   */
  private double width;
  private boolean widthSet;
  private double height;
  private boolean heightSet;
  private double alpha;
  private boolean alphaSet;
  private double beta;
  private boolean betaSet;
  private double gamma;
  private boolean gammaSet;
  private double delta;
  private boolean deltaSet;
  private double epsilon;
  private boolean epsilonSet;
  private double zeta;
  private boolean zetaSet;
  private double eta;
  private boolean etaSet;
  private double theta;
  private boolean thetaSet;
  private double iota;
  private boolean iotaSet;
  private double kappa;
  private boolean kappaSet;
  private double lambda;
  private boolean lambdaSet;
  private double mu;
  private boolean muSet;
  private double nu;
  private boolean nuSet;
  private double xi;
  private boolean xiSet;
  private double omicron;
  private boolean omicronSet;
  private double pi;
  private boolean piSet;
  private double rho;
  private boolean rhoSet;
  private double sigma;
  private boolean sigmaSet;
  private double tau;
  private boolean tauSet;
}
