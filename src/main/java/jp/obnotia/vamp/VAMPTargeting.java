/*
 * Holds the user's gender and birthday for ad targeting.
 */
package jp.obnotia.vamp;

import java.util.Date;

/**
 * The user's attributes for ad targeting.
 */
public class VAMPTargeting {

  public enum Gender {
    UNKNOWN, MALE, FEMALE
  }

  /**
   * gender is UNKNOWN and birthday is null until their setters run.
   */
  private Gender gender = Gender.UNKNOWN;

  private Date birthday;

  public void setGender(Gender gender) {
    this.gender = gender;
  }

  public void setBirthday(Date birthday) {
    this.birthday = birthday;
  }
}
