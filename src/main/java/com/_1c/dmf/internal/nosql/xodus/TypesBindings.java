/*
 * Serializes property values for the Xodus entity store so that each stored value carries its own
 * type. BaseBinding is the entry point: on write it looks up the value's exact class in bindings
 * and type2id, writes a 4-byte class id, then lets the type-specific binding write the payload; on
 * read it takes the id, picks a binding from id2binding and wraps the result in ComparableWrapper.
 * The static block builds all three maps from ClassId before either path can run. Id 13 reads
 * decimals stored as text and cannot be written, while new decimals are written under id 15 as a
 * sign-and-exponent header followed by base-100 digits.
 */
package com._1c.dmf.internal.nosql.xodus;

import com._1c.dmf.common.ComparableBytes;
import com._1c.dmf.nosql.xodus.ComparableWrapper;
import com.e1c.g5rt.utils.common.BigDecimalUtil;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import java8.util.J8Arrays;
import java8.util.stream.Collectors;

import jetbrains.exodus.bindings.BooleanBinding;
import jetbrains.exodus.bindings.ByteBinding;
import jetbrains.exodus.bindings.ComparableBinding;
import jetbrains.exodus.bindings.DoubleBinding;
import jetbrains.exodus.bindings.FloatBinding;
import jetbrains.exodus.bindings.IntegerBinding;
import jetbrains.exodus.bindings.LongBinding;
import jetbrains.exodus.bindings.ShortBinding;
import jetbrains.exodus.bindings.StringBinding;
import jetbrains.exodus.util.LightOutputStream;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;

public final class TypesBindings
{
    /**
     * Binding to register for ComparableWrapper values; it is the only way into the private
     * per-type bindings below.
     */
    public static final BaseBinding BASE_COMPARABLE_BINDING = new BaseBinding();

    /**
     * Exact value class to payload writer; a class missing here, including a subclass of a listed
     * type, fails the write.
     */
    private static final Map<Class, ComparableBinding> bindings;
    /**
     * Exact class to the id written ahead of the payload; legacy ids are left out, so each class
     * has one id.
     */
    private static final Map<Class, ClassId> type2id;
    /**
     * Stored id to the binding that reads its payload, legacy ids included.
     */
    private static final Map<Integer, ComparableBinding> id2binding;

    static
    {
        // Used only to resolve the reader for LEGACY_BIG_DECIMAL; it is never consulted on write.
        Map<Class, ComparableBinding> legacyBindings = new HashMap<>();
        legacyBindings.put(BigDecimal.class, LegacyBigDecimalBinding.BINDING);

        Map<Class, ComparableBinding> values = new HashMap<>();
        values.put(UUID.class, UUIDBinding.BINDING);
        values.put(ComparableBytes.class, ComparableBytesBinding.BINDING);
        values.put(BigDecimal.class, BigDecimalBinding.BINDING);
        values.put(LocalDateTime.class, LocalDateTimeBinding.BINDING);
        values.put(Integer.class, IntegerBinding.BINDING);
        values.put(Long.class, LongBinding.BINDING);
        values.put(Double.class, DoubleBinding.BINDING);
        values.put(String.class, StringBinding.BINDING);
        values.put(Byte.class, ByteBinding.BINDING);
        values.put(Boolean.class, BooleanBinding.BINDING);
        values.put(Short.class, ShortBinding.BINDING);
        values.put(Float.class, FloatBinding.BINDING);
        bindings = Collections.unmodifiableMap(values);

        // Dropping legacy ids keeps BigDecimal.class from appearing twice, which Collectors.toMap
        // would reject as a duplicate key, and makes new decimals go out as BIG_DECIMAL.
        type2id =
            Collections.unmodifiableMap(
                J8Arrays.stream(ClassId.values()).filter(classId -> !classId.isLegacy())
                    .collect(Collectors.toMap(ClassId::getClazz, classId -> classId)));

        // Every id gets a reader: the legacy one resolves through legacyBindings, the rest through
        // bindings.
        id2binding =
            Collections.unmodifiableMap(
                J8Arrays.stream(ClassId.values()).collect(
                    Collectors.toMap(ClassId::getValue, classId -> classId
                        .isLegacy() ? legacyBindings.get(classId.getClazz()) : bindings.get(classId.getClazz()))));
    }

    private TypesBindings()
    {
    }

    /**
     * Each constant pairs a value class with the int persisted before every value of that class;
     * renumbering an existing constant would make stored data decode with the wrong binding.
     */
    private static enum ClassId
    {
        INTEGER(Integer.class, 1),
        LONG(Long.class, 2),
        DOUBLE(Double.class, 3),
        STRING(String.class, 4),
        BYTE(Byte.class, 5),
        BOOLEAN(Boolean.class, 6),
        SHORT(Short.class, 7),
        FLOAT(Float.class, 8),
        UUID(UUID.class, 11),
        BYTES(ComparableBytes.class, 12),
        LEGACY_BIG_DECIMAL(BigDecimal.class, 13, true),
        DATE_TIME(LocalDateTime.class, 14),
        BIG_DECIMAL(BigDecimal.class, 15);

        private final Class<?> clazz;
        private final int value;
        private final boolean legacy;

        private ClassId(Class<?> clazz, int value, boolean legacy)
        {
            this.clazz = clazz;
            this.value = value;
            this.legacy = legacy;
        }

        private ClassId(Class<?> clazz, int value)
        {
            this(clazz, value, false);
        }

        public Class<?> getClazz()
        {
            return clazz;
        }

        int getValue()
        {
            return value;
        }

        public boolean isLegacy()
        {
            return legacy;
        }
    }

    private static final class BaseBinding
        extends ComparableBinding
    {
        @Override
        public Comparable readObject(ByteArrayInputStream stream)
        {
            try
            {
                DataInputStream dataStream = new DataInputStream(stream);
                // The id is a 4-byte big-endian int, matching what DataOutputStream writes on the
                // other side.
                Integer clsId = dataStream.readInt();

                // An unknown id fails with IllegalStateException before any payload is read.
                ComparableBinding binding = id2binding.get(clsId);
                Preconditions.checkState(binding != null,
                    "Incorrect eventlog data. Unsupported value in database store: %d", clsId);

                // The payload reader gets the rest of the stream, and several readers consume
                // everything available, so the payload has to be the last thing in a value.
                return new ComparableWrapper(binding.readObject(stream));
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void writeObject(LightOutputStream output, Comparable object)
        {
            try
            {
                // Anything other than a ComparableWrapper fails this cast.
                ComparableWrapper value = (ComparableWrapper)object;

                // getClass gives the exact runtime class, so both lookups miss for subclasses of
                // registered types.
                Class<?> cls = value.get().getClass();
                ComparableBinding binding = bindings.get(cls);
                ClassId clsId = type2id.get(cls);

                Preconditions.checkState(binding != null, "Unsupported value class. Binding not registered");
                Preconditions.checkState(clsId != null, "Unsupported value class. ClassId not registered");

                DataOutputStream dataOutputStream = new DataOutputStream(output);
                // Id first, then the payload on the same output, so readObject can choose the
                // binding before touching the payload.
                dataOutputStream.writeInt(clsId.getValue());

                binding.writeObject(output, (Comparable)value.get());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Fixed 13-byte layout: 4-byte year, one byte each for month, day, hour, minute and second,
     * then a 4-byte nano-of-second.
     */
    private static final class LocalDateTimeBinding
        extends ComparableBinding
    {
        public static final LocalDateTimeBinding BINDING = new LocalDateTimeBinding();

        /**
         * The loader returns its key, so the cache hands back the first equal LocalDate it saw and
         * shares that instance among read values, holding up to 1000 dates.
         */
        private static final LoadingCache<LocalDate, LocalDate> DATE_CACHE = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .build(
                new CacheLoader<LocalDate, LocalDate>()
                {
                    @Override
                    public LocalDate load(LocalDate key)
                    {
                        return key;
                    }
                });

        @Override
        public Comparable readObject(ByteArrayInputStream stream)
        {
            try
            {
                DataInputStream dataStream = new DataInputStream(stream);

                int year = dataStream.readInt();
                // These fields fit in a signed byte since none exceeds 59.
                int month = dataStream.readByte();
                int dayOfMonth = dataStream.readByte();
                int hour = dataStream.readByte();
                int minute = dataStream.readByte();
                int second = dataStream.readByte();
                int nano = dataStream.readInt();

                // LocalDate.of and LocalTime.of throw DateTimeException on out-of-range fields.
                LocalDate date = DATE_CACHE.getUnchecked(LocalDate.of(year, month, dayOfMonth));
                LocalTime time = LocalTime.of(hour, minute, second, nano);

                return LocalDateTime.of(date, time);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void writeObject(LightOutputStream output, Comparable object)
        {
            try
            {
                LocalDateTime localDateTime = (LocalDateTime)object;
                DataOutputStream dataOutputStream = new DataOutputStream(output);

                // Field order and widths must match readObject exactly.
                dataOutputStream.writeInt(localDateTime.getYear());
                dataOutputStream.writeByte(localDateTime.getMonthValue());
                dataOutputStream.writeByte(localDateTime.getDayOfMonth());
                dataOutputStream.writeByte(localDateTime.getHour());
                dataOutputStream.writeByte(localDateTime.getMinute());
                dataOutputStream.writeByte(localDateTime.getSecond());
                dataOutputStream.writeInt(localDateTime.getNano());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Encodes a decimal as one header byte holding the sign and the count of integer digits, then
     * the magnitude as base-100 digit bytes. Example: 123.45 has precision 5 and scale 2, so 3
     * integer digits; the header is 3 + 64 = 67 plus the 0x80 positive flag, 0xC3, and the digits
     * are 12, 34, 50. For -123.45 the header is -3 + 64 = 61 with no flag, 0x3D, and the digits
     * are -12, -34, -50 followed by 0.
     */
    private static final class BigDecimalBinding
        extends ComparableBinding
    {
        public static final BigDecimalBinding BINDING = new BigDecimalBinding();

        /**
         * Each stored digit carries two decimal digits.
         */
        private static final BigDecimal BASE = BigDecimal.valueOf(100);

        @Override
        public Comparable readObject(ByteArrayInputStream stream)
        {
            try
            {
                // High bit set means zero or positive; the low seven bits hold the offset digit
                // count.
                int integerPartLength = stream.read();

                boolean isNegative = (integerPartLength & 0x80) == 0;

                if (!isNegative)
                    integerPartLength = integerPartLength & 0x7F;

                // Removes the offset of 64 and, for negatives, undoes the negation done on write:
                // 0x3D gives 61, then -3, then 3.
                integerPartLength -= 64;

                if (isNegative)
                    integerPartLength = -integerPartLength;

                // All remaining bytes are digits, including a negative value's terminal zero.
                byte[] bytes = new byte[stream.available()];

                // The read is skipped for an empty digit list, as for zero, because reading into
                // an empty array at the end of a ByteArrayInputStream returns -1 rather than 0.
                if (bytes.length > 0 && stream.read(bytes) != bytes.length)
                    throw new RuntimeException(String.format("Couldn't read %d bytes from stream", bytes.length));

                BigDecimal result = BigDecimal.ZERO;
                for (byte b : bytes)
                {
                    // XOR with 0x80 and the mask recover the stored digit; for negatives the
                    // signed byte is negated, so a digit written as -12 comes back as 12.
                    int digit = (b ^ 0x80) & 0xFF;

                    if (isNegative)
                        digit = -(byte)digit;

                    // Digits are accumulated into one integer: 12, 34, 50 gives 123450.
                    result = result.multiply(BASE).add(BigDecimal.valueOf(digit));
                }

                // Digits beyond the integer count are fractional: 123450 has precision 6, so with
                // 3 integer digits realScale is 3 and the value becomes 123.450. A negative
                // value's terminal zero only adds two trailing zeros, as 12345000 with realScale 5
                // gives 123.45000.
                int realScale = result.precision() - integerPartLength;

                // A negative realScale means more integer digits than accumulated ones: 1000 is
                // stored as the single digit 10 with 4 integer digits, so realScale is -2 and the
                // value is multiplied by 10^2.
                if (realScale > 0)
                    result = result.divide(BigDecimal.TEN.pow(realScale), realScale, RoundingMode.UNNECESSARY);
                else if (realScale < 0)
                    result = result.multiply(BigDecimal.TEN.pow(-realScale)).setScale(realScale, RoundingMode.UNNECESSARY);

                if (isNegative)
                    result = result.negate();

                // Trailing zeros left over from digit alignment are passed to
                // BigDecimalUtil.normalize.
                return BigDecimalUtil.normalize(result);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void writeObject(LightOutputStream output, Comparable object)
        {
            // Тип значения - BigDecimal. Кодируем знак и порядок (length)

            BigDecimal bigDecimal = ((BigDecimal)object);
            // compareTo is used so that zero of any scale counts as non-negative.
            boolean isNegative = bigDecimal.compareTo(BigDecimal.ZERO) < 0;

            // Digits left of the decimal point, negative when fractional zeros lead: 123.45 gives
            // 3 and 0.05 gives -1. Zero gets -64, so its header is 0x80, the lowest non-negative
            // header.
            int integerPartLength =
                BigDecimal.ZERO.equals(bigDecimal) ? -64 : bigDecimal.precision() - bigDecimal.scale();

            int integerPartLengthToWrite = integerPartLength;

            // For negatives the count is negated before offsetting, so a larger magnitude gives a
            // smaller header.
            if (isNegative)
                integerPartLengthToWrite = -integerPartLengthToWrite;

            // Only counts from -64 to 63 fit in seven bits after the offset; anything outside
            // fails with IllegalStateException.
            Preconditions.checkState(-64 <= integerPartLengthToWrite && integerPartLengthToWrite < 64);
            integerPartLengthToWrite += 64;

            // Non-negative headers land in 0x80..0xFF and negative ones in 0x00..0x7F; digits of a
            // negative value are taken from its magnitude.
            if (!isNegative)
                integerPartLengthToWrite = integerPartLengthToWrite | 0x80; // ставим маркер "Число положительное"
            else
                bigDecimal = bigDecimal.negate();

            output.write(integerPartLengthToWrite);

            // Scales the magnitude into [0.1, 1): 123.45 becomes 0.12345 and 0.05 becomes 0.50, so
            // the first base-100 digit is always at least 10 and the reader's precision arithmetic
            // stays consistent.
            if (integerPartLength < 0)
                bigDecimal = bigDecimal.multiply(BigDecimal.TEN.pow(-integerPartLength));
            else if (integerPartLength > 0)
                bigDecimal = bigDecimal.divide(BigDecimal.TEN.pow(integerPartLength), bigDecimal.scale()
                    + integerPartLength, RoundingMode.UNNECESSARY);

            List<Integer> digits = Lists.newArrayListWithCapacity(bigDecimal.precision());

            // Place value of the next digit, shrinking by 100 each round: 0.01, then 0.0001, and
            // so on.
            BigDecimal divideBy = BigDecimal.ONE;

            // Peels off one base-100 digit per round until nothing remains, so no trailing zero
            // digits are written; 0.12345 yields 12, 34, 50.
            while (bigDecimal.compareTo(BigDecimal.ZERO) != 0)
            {
                // The scale grows by 2 each round so the division by 100 stays exact under
                // RoundingMode.UNNECESSARY.
                divideBy = divideBy.divide(BASE, divideBy.scale() + 2, RoundingMode.UNNECESSARY);

                BigDecimal[] divideAndRemainder = bigDecimal.divideAndRemainder(divideBy);
                bigDecimal = divideAndRemainder[1];

                int digit = divideAndRemainder[0].intValueExact();

                Preconditions.checkState(0 <= digit && digit < 128);

                if (isNegative)
                    digit = -digit;

                digits.add(digit);
            }

            if (isNegative)
                digits.add(0); // Добавляем нулевую цифру как терминальный символ

            // readObject reverses the byte form with an XOR of 0x80 and, for negatives, a signed
            // negation.
            for (int i = 0; i < digits.size(); i++)
                output.writeByte(digits.get(i));

        }
    }

    /**
     * Reads decimals stored under id 13 as the UTF-8 text of the number; writing throws, so values
     * of this kind can only be read.
     */
    private static final class LegacyBigDecimalBinding
        extends ComparableBinding
    {
        public static final LegacyBigDecimalBinding BINDING = new LegacyBigDecimalBinding();

        @Override
        public Comparable readObject(ByteArrayInputStream stream)
        {
            try
            {
                byte[] bytes = new byte[stream.available()];

                if (stream.read(bytes) != bytes.length)
                    throw new RuntimeException(String.format("Couldn't read %d bytes from stream", bytes.length));

                // Text that BigDecimal cannot parse fails with NumberFormatException.
                return new BigDecimal(new String(bytes, StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void writeObject(LightOutputStream output, Comparable object)
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Raw bytes with no length prefix; the payload runs to the end of the stream.
     */
    private static final class ComparableBytesBinding
        extends ComparableBinding
    {
        public static final ComparableBytesBinding BINDING = new ComparableBytesBinding();

        @Override
        public Comparable readObject(ByteArrayInputStream stream)
        {
            try
            {
                byte[] bytes = new byte[stream.available()];

                if (stream.read(bytes) != bytes.length)
                    throw new RuntimeException(String.format("Couldn't read %d bytes from stream", bytes.length));

                return new ComparableBytes(bytes);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void writeObject(LightOutputStream output, Comparable object)
        {
            try
            {
                ComparableBytes comparableBytes = (ComparableBytes)object;

                DataOutputStream dataOutputStream = new DataOutputStream(output);
                dataOutputStream.write(comparableBytes.getData());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Sixteen bytes: the most significant long, then the least significant, each big-endian as
     * written by DataOutputStream.
     */
    private static final class UUIDBinding
        extends ComparableBinding
    {
        public static final UUIDBinding BINDING = new UUIDBinding();

        @Override
        public Comparable readObject(ByteArrayInputStream stream)
        {
            try
            {
                DataInputStream dataStream = new DataInputStream(stream);

                long mostSigBits = dataStream.readLong();
                long leastSigBits = dataStream.readLong();

                return new UUID(mostSigBits, leastSigBits);
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void writeObject(LightOutputStream output, Comparable object)
        {
            try
            {
                UUID uuid = (UUID)object;

                DataOutputStream dataOutputStream = new DataOutputStream(output);
                dataOutputStream.writeLong(uuid.getMostSignificantBits());
                dataOutputStream.writeLong(uuid.getLeastSignificantBits());
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
    }
}
